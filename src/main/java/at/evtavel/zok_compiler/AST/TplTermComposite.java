/*
 * A named term with zero or more argument terms; with no arguments it prints as the bare name. The
 * static format helper is shared with TplPredication, so goals and terms print the same way.
 */
package at.evtavel.zok_compiler.AST;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An atom, a string constant (id without its quotes) or f(args).
 */
public class TplTermComposite extends TplTerm {

    /**
     * Final and only read through getId, so substitution and cloning build a new composite from
     * the id rather than changing this one.
     */
    private final String mId;
    public List<TplTerm> mTerms = new ArrayList<>();

    public TplTermComposite(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public TplTerm clone(Map<String, TplTermVar> vars) {
        TplTermComposite c = new TplTermComposite(mId);
        for (TplTerm term : mTerms) {
            c.mTerms.add(term.clone(vars));
        }
        return c;
    }

    @Override
    public String toString() {
        return format(mId, mTerms);
    }

    /**
     * e.g. id f with terms X and 2 gives f(X, 2), and an empty list gives f; string constants
     * print without their quotes.
     */
    static String format(String id, List<TplTerm> terms) {
        if (terms.isEmpty()) {
            return id;
        }
        return id + "(" + terms.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }
}
