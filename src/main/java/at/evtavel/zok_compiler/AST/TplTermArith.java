/*
 * A binary arithmetic term whose operands sit in mTerms in order, left then right; the constructor
 * is the only place they are added.
 */
package at.evtavel.zok_compiler.AST;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Binary arithmetic: mOp is "+", "-" or "*", mTerms holds the two operands.
 */
public class TplTermArith extends TplTerm {

    public String mOp;
    public List<TplTerm> mTerms = new ArrayList<>();

    public TplTermArith(String op, TplTerm left, TplTerm right) {
        mOp = op;
        mTerms.add(left);
        mTerms.add(right);
    }

    @Override
    public TplTerm clone(Map<String, TplTermVar> vars) {
        // Both operands go through the same map, so a variable that appears on both sides stays
        // one shared copy.
        return new TplTermArith(mOp, mTerms.get(0).clone(vars), mTerms.get(1).clone(vars));
    }

    @Override
    public String toString() {
        // Always parenthesized, e.g. (x + 2) * 3 prints as ((x + 2) * 3).
        return "(" + mTerms.get(0) + " " + mOp + " " + mTerms.get(1) + ")";
    }
}
