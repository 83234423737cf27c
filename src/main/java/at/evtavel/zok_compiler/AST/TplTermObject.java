package at.evtavel.zok_compiler.AST;

import java.util.List;
import java.util.Map;

/**
 * Run-time only: a path of object names from the transaction root; null means no path yet.
 */
public class TplTermObject extends TplTerm {

    public List<String> mValue;

    public TplTermObject(List<String> path) {
        mValue = path;
    }

    @Override
    public TplTerm clone(Map<String, TplTermVar> vars) {
        return this;
    }

    @Override
    public String toString() {
        return "<" + (mValue == null ? "" : String.join(".", mValue)) + ">";
    }
}
