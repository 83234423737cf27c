package at.evtavel.zok_compiler.AST;

import java.util.Map;

public abstract class TplTerm {

    /**
     * Deep copy that keeps variable names; the map shares one copy per variable.
     */
    public abstract TplTerm clone(Map<String, TplTermVar> vars);
}
