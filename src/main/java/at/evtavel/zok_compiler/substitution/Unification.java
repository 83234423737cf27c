/*
 * Finds a substitution that makes two terms equal, threading one substitution through the
 * recursion over composite arguments. Each step first applies the bindings so far to both sides,
 * so a bound variable is compared by its value. A variable binds to whatever the other side is.
 * Objects match when their paths are equal, integers when their values are equal, and composites
 * when they share id and arity. Any other pairing, including two arithmetic terms, gives null.
 */
package at.evtavel.zok_compiler.substitution;

import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermObject;
import at.evtavel.zok_compiler.AST.TplTermVar;

import java.util.Objects;

public class Unification {

    /**
     * The most general substitution that makes both terms equal, or null if there is none.
     */
    public static TplSubstitution unify(TplTerm a, TplTerm b) {
        return unify(a, b, new TplSubstitution());
    }

    private static TplSubstitution unify(TplTerm a, TplTerm b, TplSubstitution subst) {
        a = subst.apply(a);
        b = subst.apply(b);
        // The same variable on both sides needs no binding, so no variable is ever bound to
        // itself.
        if (a instanceof TplTermVar && b instanceof TplTermVar && ((TplTermVar) a).mId.equals(((TplTermVar) b).mId)) {
            return subst;
        }
        if (a instanceof TplTermVar) {
            // e.g. unifying f(X, 2) with f(3, Y) binds X→3 at the first argument, then Y→2 at the
            // second.
            return subst.compose(new TplSubstitution(((TplTermVar) a).mId, b));
        }
        if (b instanceof TplTermVar) {
            return subst.compose(new TplSubstitution(((TplTermVar) b).mId, a));
        }
        if (a instanceof TplTermObject && b instanceof TplTermObject) {
            // Objects.equals also lets two objects with null paths match.
            return Objects.equals(((TplTermObject) a).mValue, ((TplTermObject) b).mValue) ? subst : null;
        }
        if (a instanceof TplTermInteger && b instanceof TplTermInteger) {
            return ((TplTermInteger) a).mValue.equals(((TplTermInteger) b).mValue) ? subst : null;
        }
        if (a instanceof TplTermComposite && b instanceof TplTermComposite) {
            TplTermComposite ca = (TplTermComposite) a;
            TplTermComposite cb = (TplTermComposite) b;
            if (!ca.getId().equals(cb.getId()) || ca.mTerms.size() != cb.mTerms.size()) {
                return null;
            }
            // The loop stops at the first argument that fails; subst is then null, which is
            // returned.
            for (int i = 0; i < ca.mTerms.size() && subst != null; i++) {
                subst = unify(ca.mTerms.get(i), cb.mTerms.get(i), subst);
            }
            return subst;
        }
        return null;
    }
}
