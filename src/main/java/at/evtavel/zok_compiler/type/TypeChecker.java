/*
 * Walks the parse tree clause by clause and builds a TplPolicy whose clause order matches the
 * source. Each literal becomes a TplRelop or a TplPredication. Each expression becomes an
 * arithmetic term, variable, integer or composite, and parentheses leave no node. Problems are
 * reported to the ErrorHandler, but a term is still returned, so a policy is always built and
 * callers must check the type error count. mAnonymousCount is never reset, so anonymous variable
 * names keep counting across every policy this checker builds.
 */
package at.evtavel.zok_compiler.type;

import at.evtavel.zok_compiler.AST.TplClause;
import at.evtavel.zok_compiler.AST.TplExpression;
import at.evtavel.zok_compiler.AST.TplPolicy;
import at.evtavel.zok_compiler.AST.TplPredication;
import at.evtavel.zok_compiler.AST.TplRelop;
import at.evtavel.zok_compiler.AST.TplTerm;
import at.evtavel.zok_compiler.AST.TplTermArith;
import at.evtavel.zok_compiler.AST.TplTermComposite;
import at.evtavel.zok_compiler.AST.TplTermInteger;
import at.evtavel.zok_compiler.AST.TplTermVar;
import at.evtavel.zok_compiler.HornParser;
import at.evtavel.zok_compiler.error.ErrorHandler;
import at.evtavel.zok_compiler.error.type.TypeError;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Builds the AST from the parse tree. A constant (atom, string or f(args)) where a number is
 * needed, in arithmetic or a relation, is a type error.
 */
public class TypeChecker implements TypeCheckerInterface {

    private int mAnonymousCount = 0;

    @Override
    public TplPolicy typeCheck(HornParser.PolicyContext parseTree) {
        TplPolicy policy = new TplPolicy();
        for (HornParser.ClauseContext c : parseTree.clause()) {
            TplClause clause = new TplClause();
            // A relation may also be a head; the interpreter never matches such a clause, since it
            // only looks at predication heads.
            clause.mHead = literal(c.head);
            // A fact has no body context, and this check leaves its body empty.
            if (c.body() != null) {
                for (HornParser.LiteralContext l : c.body().literal()) {
                    clause.mBody.add(literal(l));
                }
            }
            policy.mPossibleClauses.add(clause);
        }
        return policy;
    }

    private TplExpression literal(HornParser.LiteralContext ctx) {
        if (ctx instanceof HornParser.RelopLiteralContext) {
            HornParser.RelopLiteralContext r = (HornParser.RelopLiteralContext) ctx;
            TplRelop relop = new TplRelop();
            // The operator text is kept verbatim, e.g. "<=", which is what the interpreter's
            // switch compares against.
            relop.mOp = r.op.getText();
            // Both sides go through number, so a composite on either side is reported but still
            // kept in the relation.
            relop.mTerms.add(number(r.left));
            relop.mTerms.add(number(r.right));
            return relop;
        }
        // Any literal that is not a relation is taken to be a predicate literal.
        HornParser.AtomContext a = ((HornParser.PredLiteralContext) ctx).atom();
        TplPredication p = new TplPredication();
        p.mId = a.LID().getText();
        p.mTerms = terms(a);
        return p;
    }

    private List<TplTerm> terms(HornParser.AtomContext a) {
        List<TplTerm> terms = new ArrayList<>();
        for (HornParser.TermContext t : a.term()) {
            terms.add(expr(t.expr()));
        }
        return terms;
    }

    private TplTerm expr(HornParser.ExprContext ctx) {
        if (ctx instanceof HornParser.MulExprContext) {
            HornParser.MulExprContext m = (HornParser.MulExprContext) ctx;
            // Operands are checked as numbers, so f(a) * 2 reports a type error at f(a) and still
            // builds the arithmetic term.
            return new TplTermArith(m.op.getText(), number(m.expr(0)), number(m.expr(1)));
        }
        if (ctx instanceof HornParser.AddExprContext) {
            HornParser.AddExprContext m = (HornParser.AddExprContext) ctx;
            // Same rule for + and -: e.g. X + "s" reports the string constant s.
            return new TplTermArith(m.op.getText(), number(m.expr(0)), number(m.expr(1)));
        }
        return primary(((HornParser.PrimExprContext) ctx).primary());
    }

    private TplTerm primary(HornParser.PrimaryContext ctx) {
        if (ctx instanceof HornParser.VarTermContext) {
            // e.g. two "_" in one clause become _0 and _1, numbered on across clauses, so they
            // never share a binding.
            String id = ctx.getText();
            // every "_" is a variable of its own
            return new TplTermVar(id.equals("_") ? "_" + mAnonymousCount++ : id);
        }
        if (ctx instanceof HornParser.IntTermContext) {
            try {
                return new TplTermInteger(Integer.valueOf(ctx.getText()));
            } catch (NumberFormatException e) {
                // Literals outside int range, e.g. 3000000000 (above 2147483647), are reported and
                // replaced by 0 so building can continue.
                error(ctx, "Integer out of range: " + ctx.getText());
                return new TplTermInteger(0);
            }
        }
        if (ctx instanceof HornParser.StrTermContext) {
            String text = ctx.getText();
            // The first and last characters are removed, so "abc" becomes the atom abc and unifies
            // with it.
            return new TplTermComposite(text.substring(1, text.length() - 1));
        }
        if (ctx instanceof HornParser.CompTermContext) {
            HornParser.AtomContext a = ((HornParser.CompTermContext) ctx).atom();
            TplTermComposite c = new TplTermComposite(a.LID().getText());
            c.mTerms = terms(a);
            return c;
        }
        // Parentheses add no node: (X + 1) yields the same term as X + 1.
        return expr(((HornParser.ParenTermContext) ctx).expr());
    }

    /**
     * Only composites are rejected; variables, integers and arithmetic pass, because a variable's
     * value is not known until run time.
     */
    private TplTerm number(HornParser.ExprContext ctx) {
        TplTerm term = expr(ctx);
        if (term instanceof TplTermComposite) {
            error(ctx, "Constant " + term + " used as a number");
        }
        return term;
    }

    /**
     * The position reported is that of the first token of the offending expression.
     */
    private void error(ParserRuleContext ctx, String msg) {
        ErrorHandler.getInstance().addTypeError(
                new TypeError(msg, ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine()));
    }
}
