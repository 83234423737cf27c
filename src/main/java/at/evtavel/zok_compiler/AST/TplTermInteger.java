/*
 * An integer constant term; it holds no variables, so cloning only makes a new term with the same
 * value.
 */
package at.evtavel.zok_compiler.AST;

import java.util.Map;

public class TplTermInteger extends TplTerm {

    public Integer mValue;

    public TplTermInteger(Integer value) {
        mValue = value;
    }

    @Override
    public TplTerm clone(Map<String, TplTermVar> vars) {
        return new TplTermInteger(mValue);
    }

    @Override
    public String toString() {
        return mValue.toString();
    }
}
