/*
 * accept wraps the form in the single goal accept(form) and passes it to solve, a depth-first
 * prover. solve takes the first goal, applies the bindings found so far, and branches on its kind.
 * It finishes when no goals remain, and each step recurses with a state one level deeper. Because
 * backtracking reuses the parent state's depth, DEPTH_BOUND caps the length of one derivation
 * rather than the total work. mRenameCount lives as long as the interpreter, and the listener is
 * also written into the static ZokratesCompiler.mAtvApi before each built-in call.
 */
package at.evtavel.zok_compiler.solver;

import at.evtavel.zok_compiler.AST.TplClause;
import at.evtavel.zok_compiler.AST.TplExpression;
import at.evtavel.zok_compiler.AST.TplPolicy;
import at.evtavel.zok_compiler.AST.TplPredication;
import at.evtavel.zok_compiler.AST.TplRelop;
import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermArith;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermObject;
import at.evtavel.zok_compiler.AST.TplTermVar;
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.exceptions.InfinityLoopException;
import at.evtavel.zok_compiler.specialKeywords.APIexception.HornApiException;
import at.evtavel.zok_compiler.specialKeywords.BuiltInPredicate;
import at.evtavel.zok_compiler.specialKeywords.IAtvApiListener;
import at.evtavel.zok_compiler.substitution.TplSubstitution;
import at.evtavel.zok_compiler.substitution.Unification;
import at.evtavel.zok_compiler.zokrates.program.ZokratesProgram;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Proves goals against a policy at run time: clauses are tried in file order with backtracking,
 * built-in predicates are served by the listener, relations are evaluated, and a zk_ goal is
 * handed to the listener, which checks its proof instead of the clause body.
 */
public class TplInterpreter {

    private static final Logger logger = Logger.getLogger(TplInterpreter.class);
    /**
     * solve throws as soon as a derivation reaches this many steps.
     */
    private static final int DEPTH_BOUND = 1000;

    /**
     * Read only; its clauses are scanned in list order for every predication goal.
     */
    private final TplPolicy mPolicy;
    private final IAtvApiListener mListener;
    /**
     * Grows by one for each clause that passes the name and arity filter and is never reset, so
     * rename suffixes stay unique across accept calls on this interpreter.
     */
    private int mRenameCount = 0;

    public TplInterpreter(TplPolicy policy, IAtvApiListener listener) {
        mPolicy = policy;
        mListener = listener;
    }

    /**
     * Proves accept(form).
     */
    public boolean accept(TplTerm form) throws InfinityLoopException {
        TplPredication goal = new TplPredication();
        goal.mId = "accept";
        goal.mTerms.add(form);
        // solve returns null only when no proof exists, so any substitution, even an empty one,
        // means accepted; an InfinityLoopException passes through to the caller.
        return solve(TplState.initialState(new ArrayDeque<>(List.of(goal))), new TplSubstitution()) != null;
    }

    /**
     * The substitution under which all goals of the state hold, or null if there is none.
     */
    private TplSubstitution solve(TplState state, TplSubstitution subst) throws InfinityLoopException {
        // The bound is tested before the empty-query check, so reaching depth 1000 throws even
        // when no goals remain.
        if (state.currentDepth >= DEPTH_BOUND) {
            throw new InfinityLoopException("more than " + DEPTH_BOUND + " steps");
        }
        if (state.isLeaf()) {
            return subst;
        }
        // Works on a copy, so the deque held by the state is never changed.
        Deque<TplExpression> rest = new ArrayDeque<>(state.query);
        // Bindings are applied to each goal only when it comes up, so values bound by earlier
        // goals reach later ones.
        TplExpression goal = subst.apply(rest.removeFirst());
        logger.debug("Goal: " + goal);

        // Relations and zk goals bind nothing: on success the remaining goals are solved under the
        // same substitution, and on failure this branch returns null.
        if (goal instanceof TplRelop) {
            return evaluate((TplRelop) goal) ? solve(state.cloneWith(rest), subst) : null;
        }
        TplPredication predication = (TplPredication) goal;
        // Such a goal is decided by the listener alone and never matched against clauses, even if
        // the policy has clauses with that name.
        if (ZokratesProgram.isZokPredicate(predication.mId)) {
            return callZkPredicate(predication) ? solve(state.cloneWith(rest), subst) : null;
        }
        // Built-ins are checked before clauses, so a clause whose head shares a built-in's name is
        // not tried once detect returns non-null.
        BuiltInPredicate builtIn = BuiltInPredicate.detect(predication);
        if (builtIn != null) {
            TplSubstitution result = execute(builtIn);
            // The built-in's bindings are composed after the current ones and carried into the
            // remaining goals.
            return result == null ? null : solve(state.cloneWith(rest), subst.compose(result));
        }
        // The first clause whose branch proves every remaining goal wins; later clauses are not
        // tried, and no further answers are enumerated.
        for (TplClause clause : mPolicy.mPossibleClauses) {
            // Filtering by name and arity before renaming keeps mRenameCount from growing for
            // clauses that cannot match.
            if (!(clause.mHead instanceof TplPredication) || !((TplPredication) clause.mHead).mId.equals(predication.mId)
                    || clause.mHead.mTerms.size() != predication.mTerms.size()) {
                continue;
            }
            // Fresh names keep a clause variable X apart from a goal variable X; e.g. the third
            // rename turns X into X#3.
            TplSubstitution renaming = renaming(clause);
            // Both sides become composites named by the predicate id, so the term unifier matches
            // them argument by argument.
            TplSubstitution unifier = Unification.unify(asTerm(renaming.apply(clause.mHead)), asTerm(predication));
            if (unifier == null) {
                continue;
            }
            // Body goals go in front of the remaining goals, in body order, which gives
            // left-to-right depth-first search; a fact adds none.
            Deque<TplExpression> query = new ArrayDeque<>();
            clause.mBody.forEach(e -> query.add(renaming.apply(e)));
            query.addAll(rest);
            TplSubstitution result = solve(state.cloneWith(query), subst.compose(unifier));
            if (result != null) {
                return result;
            }
        }
        // No clause applied, or every branch failed, so the caller goes on to its own next
        // alternative.
        return null;
    }

    /**
     * A false check, a null from execute, and any exception (logged) all count as failure of the
     * goal.
     */
    private TplSubstitution execute(BuiltInPredicate builtIn) {
        // a new ZokratesCompiler() clears the static listener, so it is set before each call
        ZokratesCompiler.mAtvApi = mListener;
        try {
            return builtIn.check() ? builtIn.execute() : null;
        } catch (Exception e) {
            logger.error("Built-in predicate " + builtIn.getmPredName() + " failed", e);
            return null;
        }
    }

    /**
     * The first argument, after substitution, must be an object path; an unbound variable or a
     * constant there fails without calling the listener, and a listener exception also fails.
     */
    private boolean callZkPredicate(TplPredication predication) {
        if (predication.mTerms.isEmpty() || !(predication.mTerms.get(0) instanceof TplTermObject)) {
            return false;
        }
        try {
            return mListener.onBuildInPredicate(predication.mId,
                    new IAtvApiListener.TPLPath(((TplTermObject) predication.mTerms.get(0)).mValue));
        } catch (HornApiException e) {
            logger.error("zk predicate " + predication.mId + " failed", e);
            return false;
        }
    }

    /**
     * Both sides are reduced to integers first, and if either cannot be, e.g. an unbound variable,
     * the relation fails instead of waiting. For 2 + 3 <= 5, value gives 5 and 5 and "<=" holds;
     * an operator outside the six fails.
     */
    private boolean evaluate(TplRelop relop) {
        Integer left = value(relop.mTerms.get(0));
        Integer right = value(relop.mTerms.get(1));
        if (left == null || right == null) {
            return false;
        }
        switch (relop.mOp) {
            case "==":
                return left.equals(right);
            case "!=":
                return !left.equals(right);
            case "<":
                return left < right;
            case "<=":
                return left <= right;
            case ">":
                return left > right;
            case ">=":
                return left >= right;
            default:
                return false;
        }
    }

    /**
     * The integer a term stands for: a number, arithmetic over numbers, or an object that
     * resolves to an integer; null otherwise.
     */
    private Integer value(TplTerm term) {
        if (term instanceof TplTermInteger) {
            return ((TplTermInteger) term).mValue;
        }
        if (term instanceof TplTermArith) {
            TplTermArith arith = (TplTermArith) term;
            Integer left = value(arith.mTerms.get(0));
            Integer right = value(arith.mTerms.get(1));
            // A null operand spreads upward, so (X + 1) with X unbound gives null; the arithmetic
            // itself is done by TplCompile.calculate.
            return left == null || right == null ? null : TplCompile.calculate(arith.mOp, left, right);
        }
        // Only a non-empty path is resolved, and the result counts only when the listener's value
        // is an Integer; any other value gives null.
        if (term instanceof TplTermObject && ((TplTermObject) term).mValue != null && !((TplTermObject) term).mValue.isEmpty()) {
            IAtvApiListener.ResolvedObj obj = mListener.resolveObj(new IAtvApiListener.TPLPath(((TplTermObject) term).mValue));
            return obj != null && obj.mValue instanceof Integer ? (Integer) obj.mValue : null;
        }
        return null;
    }

    /**
     * Gives each variable of the clause a name of its own, so that it is apart from the goals.
     */
    private TplSubstitution renaming(TplClause clause) {
        // Body variables and head variables get the same suffix, so a variable shared by head and
        // body keeps one new name; e.g. p(X) :- q(X, Y) with count 4 maps X to X#4 and Y to Y#4.
        TplSubstitution renaming = new TplSubstitution();
        String suffix = "#" + ++mRenameCount;
        for (TplExpression e : clause.mBody) {
            renaming = addVariables(e.mTerms, suffix, renaming);
        }
        return addVariables(clause.mHead.mTerms, suffix, renaming);
    }

    /**
     * Recurses into composites and arithmetic, and the get check adds each name only once;
     * integers and object terms hold no variables.
     */
    private TplSubstitution addVariables(List<TplTerm> terms, String suffix, TplSubstitution renaming) {
        for (TplTerm term : terms) {
            if (term instanceof TplTermVar && renaming.get(((TplTermVar) term).mId) == null) {
                String id = ((TplTermVar) term).mId;
                renaming = renaming.compose(new TplSubstitution(id, new TplTermVar(id + suffix)));
            } else if (term instanceof TplTermComposite) {
                renaming = addVariables(((TplTermComposite) term).mTerms, suffix, renaming);
            } else if (term instanceof TplTermArith) {
                renaming = addVariables(((TplTermArith) term).mTerms, suffix, renaming);
            }
        }
        return renaming;
    }

    /**
     * Only a TplPredication may be passed; the new term holds the same argument objects in a list
     * of its own.
     */
    private static TplTermComposite asTerm(TplExpression predication) {
        TplTermComposite term = new TplTermComposite(((TplPredication) predication).mId);
        term.mTerms.addAll(predication.mTerms);
        return term;
    }
}
