/*
 * Turns a clause's body into a ZokratesProgram by walking its goals left to right. translate takes
 * one goal per recursive step from a freshly built deque. It first folds arithmetic terms to
 * integers; relational goals then become relOp calls and built-in predicates become built-in
 * calls, while other predicates are rejected. Each step hands the rest of the goals to
 * TplState.cloneWith, and recursion stops at a leaf state or at the depth bound. The remaining
 * helpers fold arithmetic inside terms, lists of terms and clause heads, and build AST nodes.
 */
package at.evtavel.zok_compiler.solver;

import at.evtavel.zok_compiler.AST.TplClause;
import at.evtavel.zok_compiler.AST.TplExpression;
import at.evtavel.zok_compiler.AST.TplPredication;
import at.evtavel.zok_compiler.AST.TplRelop;
import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermArith;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermVar;
import at.evtavel.zok_compiler.exceptions.ProgrammingError;
import at.evtavel.zok_compiler.exceptions.RelopException;
import at.evtavel.zok_compiler.specialKeywords.BuiltInPredicate;
import at.evtavel.zok_compiler.substitution.TplSubstitution;
import at.evtavel.zok_compiler.zokrates.ZokratesException;
import at.evtavel.zok_compiler.zokrates.program.ZokratesProgram;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class TplCompile {

    private static Logger logger = Logger.getLogger(TplCompile.class);
    /**
     * Recursion limit for translate: once the state's depth reaches 100, translation aborts with a
     * ZokratesException.
     */
    private static final int DEPTH_BOUND = 100;

    /**
     * When something goes wrong in this method, you need to annotate the raised
     * exception to indicate which parts of the Solution were not extractable.
     *
     * @param program    the output zokrates program
     * @param state      the state of the compile process
     * @param tplProgram the original program
     * @return true if everything works out
     * @throws ZokratesException
     */
    private static boolean translate(ZokratesProgram program, TplState state, List<TplClause> tplProgram)
            throws ZokratesException {
        // Checked before anything else, so a state at the bound fails even if it is also a leaf.
        if (state.currentDepth >= DEPTH_BOUND) {
            throw new ZokratesException("No Zokrates function call in Zokrates function allowed");
        }
        // The leaf result is returned unchanged through every recursive caller, so true here makes
        // the whole translation return true.
        if (state.isLeaf()) {
            return true; // base of inductive definition
        }
        // Works on a new deque built by cloneQuery, so removeFirst does not shrink the collection
        // held by state.query.
        Deque<TplExpression> remaining = cloneQuery(state.query);
        TplExpression current = remaining.removeFirst();
        // Arithmetic is folded before dispatch on the goal kind, so X < 2+3 reaches relOp as X < 5
        // with an integer second operand.
        current.mTerms = evaluateArithmeticExpressions(current.mTerms);

        // Only the first two terms of a relational goal are inspected.
        if (current instanceof TplRelop) {
            // Integer-variable and variable-integer pairs go to different relOp overloads, and
            // operands are passed in the order written, so 3 < X keeps 3 as its left operand.
            if (current.mTerms.get(0) instanceof TplTermInteger && current.mTerms.get(1) instanceof TplTermVar) {
                program.relOp(
                        (TplTermInteger) current.mTerms.get(0),
                        ((TplRelop) current).mOp,
                        (TplTermVar) current.mTerms.get(1)
                );
            } else if (current.mTerms.get(0) instanceof TplTermVar && current.mTerms.get(1) instanceof TplTermInteger) {
                program.relOp(
                        (TplTermVar) current.mTerms.get(0),
                        ((TplRelop) current).mOp,
                        (TplTermInteger) current.mTerms.get(1)
                );
            } else if (current.mTerms.get(0) instanceof TplTermVar && current.mTerms.get(1) instanceof TplTermVar) {
                program.relOp(
                        (TplTermVar) current.mTerms.get(0),
                        ((TplRelop) current).mOp,
                        (TplTermVar) current.mTerms.get(1)
                );
            } else {
                // Any other pairing is rejected here, including both-integer goals such as 2 < 3
                // after folding, and composite or object operands.
                throw new ZokratesException("Unsupported Relop Combination");
            }

            // The next state gets its own fresh deque of the remaining goals, cloned again from
            // the current one.
            return translate(program, state.cloneWith(cloneQuery(remaining)), tplProgram);
        } else if (current instanceof TplPredication) {
            // A predicate that ZokratesProgram recognises as a zk predicate may not appear inside
            // another zk predicate's body.
            if (ZokratesProgram.isZokPredicate(((TplPredication) current).mId)) {
                throw new ZokratesException("Calling an zk predicate from an zk predicate is not allowed");
            }
            // detect returns null for any id absent from the YAML built-in configuration, and a
            // missing configuration file surfaces here as UncheckedIOException.
            BuiltInPredicate builtInPredicate = BuiltInPredicate.detect((TplPredication) current);
            if (builtInPredicate != null) {
                // The raw argument terms are forwarded, not the converted values built by
                // BuiltInPredicate.check, which is not called on this path.
                program.callBuiltInPredicate(builtInPredicate.getmPredName(), builtInPredicate.getArguments());
                return translate(program, state.cloneWith(cloneQuery(remaining)), tplProgram);
            }
            // Predicates that are not built in, user-defined ones included, end translation with
            // this exception.
            throw new ZokratesException("Calling predicates from an zk predicate is not supported yet");
        } else {
            // A goal that is neither a relop nor a predication stops the walk and returns false up
            // the recursion.
            return false;
        }
    }

    /**
     * Translates one clause's body into a new ZokratesProgram, starting from TplState's initial
     * state. The head is only checked for being a relop and is otherwise not translated.
     */
    public static ZokratesProgram clauseToZokProgram(List<TplClause> programClauses, TplClause  clause) throws ZokratesException, RelopException {
        // Relop heads are rejected before any program object is created.
        if ( clause.mHead instanceof TplRelop) {
            throw new RelopException("You should not have relational operators in the head of a clause: " + clause);
        }

        ZokratesProgram program = new ZokratesProgram();

        // The body is copied into a deque first, so translate consumes goals without touching the
        // clause.mBody list.
        translate(program, TplState.initialState(cloneQuery(clause.mBody)), programClauses);

        return program;
    }

    /**
     * Each expression gets its own new empty HashMap for clone, so no mapping is shared between
     * expressions. The substitution is applied to each clone, and the ArrayDeque keeps the input
     * order.
     */
    private static Deque<TplExpression> cloneQuery(final Collection<TplExpression> query, final TplSubstitution subst) {
        return query.stream().
                map(e -> e.clone(new HashMap<>())).
                map(subst::apply).
                collect(Collectors.toCollection(ArrayDeque::new));
    }

    /**
     * Variant of cloneQuery that applies a freshly constructed TplSubstitution.
     */
    private static Deque<TplExpression> cloneQuery(final Collection<TplExpression> query) {
        return cloneQuery(query, new TplSubstitution());
    }

    /**
     * Evaluates arithmetic expressions inside of terms
     */
    private static List<TplTerm> evaluateArithmeticExpressions(List<TplTerm> terms) throws ZokratesException {
        // Evaluates each term independently into a new list of the same order and size, and the
        // input list itself is not modified.
        List<TplTerm> evaluatedTerms = new ArrayList<>();

        for (TplTerm term : terms) {
            evaluatedTerms.add(evaluateArithmeticExpressions(term));
        }
        return evaluatedTerms;
    }

    /**
     * Evaluates arithmetic expressions inside of a term.
     */
    private static TplTerm evaluateArithmeticExpressions(TplTerm term) throws ZokratesException {
        // Evaluation is bottom-up, with subterms folded first, so (1+2)*4 becomes 3*4 and then 12.
        if (term instanceof TplTermArith) {
            TplTermArith arith = (TplTermArith) term;
            List<TplTerm> subterms = evaluateArithmeticExpressions(arith.mTerms);

            // Only binary operators exist here, and any other arity is an internal
            // ProgrammingError, which is unchecked, rather than a ZokratesException.
            if (subterms.size() != 2) {
                throw new ProgrammingError("Arithmetic term was not given exactly two arguments:" + arith);
            }

            // Both operands must fold to integers, so X+1 cannot be evaluated and raises
            // ProgrammingError.
            if (subterms.get(0) instanceof TplTermInteger && subterms.get(1) instanceof TplTermInteger) {
                Integer left = ((TplTermInteger) subterms.get(0)).mValue;
                Integer right = ((TplTermInteger) subterms.get(1)).mValue;
                return new TplTermInteger(calculate(arith.mOp, left, right));
            } else {
                throw new ProgrammingError("Evaluation of arithmetic terms on non-integer terms is not supported: " + arith);
            }
        } else if (term instanceof TplTermComposite) {
            // Composites are rebuilt with the same id and evaluated arguments, so f(2*3) yields a
            // new f(6) and the original composite's term list is left as it was.
            TplTermComposite t = (TplTermComposite) term;
            TplTermComposite s = new TplTermComposite(t.getId());

            List<TplTerm> evaluatedTerms = new ArrayList<>();

            for (TplTerm mTerm : t.mTerms) {
                evaluatedTerms.add(evaluateArithmeticExpressions(mTerm));
            }

            s.mTerms = evaluatedTerms;
            return s;
        } else {
            // Integers, variables and any other term kind are returned as the same object.
            return term;
        }
    }

    /**
     * Evaluates the arithmetic expressions occurring in the head of a clause and builds a new clause
     * with the evaluated head and a copy of the body.
     */
    private static TplClause evaluateArithmeticExpressions(TplClause clause) throws ZokratesException {
        // Folds arithmetic only in the head, for predication and relop heads alike. The body goes
        // into a new list holding the same, unevaluated expressions.
        TplExpression newHead;

        if (clause.mHead instanceof TplPredication) {
            TplPredication head = (TplPredication) clause.mHead;
            newHead = createTplFact(head.mId, evaluateArithmeticExpressions(head.mTerms));
        } else if (clause.mHead instanceof TplRelop) {
            TplRelop head = (TplRelop) clause.mHead;
            newHead = createTplRelop(head.mOp, evaluateArithmeticExpressions(head.mTerms));
        } else {
            throw new ProgrammingError("unhandled case in solveClauseHead method (bug?): " + clause.mHead);
        }

        return createTplClause(newHead, new ArrayList<>(clause.mBody));
    }

    /**
     * Helper method to increase readability, constructs a <code>TplClause</code>.
     */
    private static TplClause createTplClause(TplExpression head, List<TplExpression> body) {
        TplClause clause = new TplClause();
        clause.mHead = head;
        clause.mBody = body;
        return clause;
    }

    /**
     * Helper method to increase readability, constructs a <code>TplPredication</code>.
     */
    private static TplPredication createTplFact(String id, List<TplTerm> terms) {
        TplPredication p = new TplPredication();
        p.mId = id;
        p.mTerms = terms;
        return p;
    }

    /**
     * Helper method to increase readability, constructs a <code>TplRelop</code>.
     */
    private static TplRelop createTplRelop(String op, List<TplTerm> terms) {
        TplRelop p = new TplRelop();
        p.mOp = op;
        p.mTerms = terms;
        return p;
    }

    /**
     * Small arithmetic calculator
     */
    static Integer calculate(String op, Integer left, Integer right) {
        // Java int arithmetic wraps on overflow, so Integer.MAX_VALUE + 1 yields
        // Integer.MIN_VALUE. A null operand or operator fails with NullPointerException, and any
        // operator other than -, + and *, division included, throws ProgrammingError.
        switch (op) {
            case "-":
                return left - right;
            case "+":
                return left + right;
            case "*":
                return left * right;
            default:
                throw new ProgrammingError("The arithmetic operator is not allowed: " + op);
        }
    }
}
