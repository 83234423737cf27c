/*
 * A variable term named by mId.
 */
package at.evtavel.zok_compiler.AST;

import java.util.Map;

public class TplTermVar extends TplTerm {

    public String mId;

    public TplTermVar(String id) {
        mId = id;
    }

    @Override
    public TplTerm clone(Map<String, TplTermVar> vars) {
        // Within one clone, every occurrence of a name maps to the same new TplTermVar, created on
        // first lookup.
        return vars.computeIfAbsent(mId, TplTermVar::new);
    }

    @Override
    public String toString() {
        return mId;
    }
}
