/*
 * A goal named by mId with argument terms. Cloning copies the arguments through the shared
 * variable map, and printing uses the same format as composite terms.
 */
package at.evtavel.zok_compiler.AST;

import java.util.Map;

public class TplPredication extends TplExpression {

    public String mId;

    @Override
    public TplExpression clone(Map<String, TplTermVar> vars) {
        TplPredication p = new TplPredication();
        p.mId = mId;
        p.mTerms = cloneTerms(vars);
        return p;
    }

    @Override
    public String toString() {
        return TplTermComposite.format(mId, mTerms);
    }
}
