package at.evtavel.zok_compiler.AST;

import java.util.Map;

/**
 * "left op right" with op one of == != < <= > >=, kept as ZoKrates spells it.
 */
public class TplRelop extends TplExpression {

    public String mOp;

    @Override
    public TplExpression clone(Map<String, TplTermVar> vars) {
        TplRelop r = new TplRelop();
        r.mOp = mOp;
        r.mTerms = cloneTerms(vars);
        return r;
    }

    @Override
    public String toString() {
        return mTerms.get(0) + " " + mOp + " " + mTerms.get(1);
    }
}
