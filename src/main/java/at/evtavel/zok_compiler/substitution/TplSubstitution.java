/*
 * Maps variable ids to terms and rewrites terms and goals with them. A chain such as X→Y, Y→3
 * gives 3 when applied to X. Applying recurses through composites and arithmetic. compose returns
 * a new substitution and leaves both inputs unchanged, so the interpreter can keep the old one
 * when a branch fails.
 */
package at.evtavel.zok_compiler.substitution;

import at.evtavel.zok_compiler.AST.TplExpression;
import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermArith;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermVar;

import java.util.HashMap;
import java.util.Map;

/**
 * Bindings of variable ids to terms. Applying it replaces bound variables, following chains of
 * bindings; the empty substitution is the identity.
 */
public class TplSubstitution {

    private final Map<String, TplTerm> mBindings = new HashMap<>();

    public TplSubstitution() {
    }

    public TplSubstitution(String varId, TplTerm term) {
        mBindings.put(varId, term);
    }

    public TplTerm get(String varId) {
        return mBindings.get(varId);
    }

    public boolean isEmpty() {
        return mBindings.isEmpty();
    }

    /**
     * The bindings of this and then of other, applied to each other's results.
     */
    public TplSubstitution compose(TplSubstitution other) {
        TplSubstitution result = new TplSubstitution();
        // e.g. this {X→Y} composed with other {Y→3, X→5} gives X→3 here, then Y→3 below, while X→5
        // is dropped because X is already bound.
        mBindings.forEach((id, term) -> result.mBindings.put(id, other.apply(term)));
        other.mBindings.forEach(result.mBindings::putIfAbsent);
        return result;
    }

    public TplExpression apply(TplExpression e) {
        // Returns e itself, not a copy, in this case.
        if (isEmpty()) {
            return e;
        }
        // Copied first because replaceAll changes the list in place; the original goal, still held
        // by its clause or state, stays intact.
        TplExpression copy = e.clone(new HashMap<>());
        copy.mTerms.replaceAll(this::apply);
        return copy;
    }

    public TplTerm apply(TplTerm term) {
        if (term instanceof TplTermVar) {
            TplTerm bound = mBindings.get(((TplTermVar) term).mId);
            return bound == null ? term : apply(bound);
        }
        if (term instanceof TplTermComposite) {
            TplTermComposite c = (TplTermComposite) term;
            TplTermComposite result = new TplTermComposite(c.getId());
            c.mTerms.forEach(t -> result.mTerms.add(apply(t)));
            return result;
        }
        if (term instanceof TplTermArith) {
            TplTermArith a = (TplTermArith) term;
            return new TplTermArith(a.mOp, apply(a.mTerms.get(0)), apply(a.mTerms.get(1)));
        }
        // Integers and object terms are returned as they are.
        return term;
    }
}
