package at.evtavel.zok_compiler.AST;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A goal of a clause: a predication or a relation.
 */
public abstract class TplExpression {

    public List<TplTerm> mTerms = new ArrayList<>();

    /**
     * Deep copy that keeps every variable name; the map shares one copy per variable.
     */
    public abstract TplExpression clone(Map<String, TplTermVar> vars);

    protected List<TplTerm> cloneTerms(Map<String, TplTermVar> vars) {
        List<TplTerm> terms = new ArrayList<>();
        for (TplTerm term : mTerms) {
            terms.add(term.clone(vars));
        }
        return terms;
    }
}
