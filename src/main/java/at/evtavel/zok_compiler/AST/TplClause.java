/*
 * Holds one clause as a head goal plus a list of body goals and prints it back in source form:
 * "head." for a fact, otherwise the body goals joined by ", " after " :- ".
 */
package at.evtavel.zok_compiler.AST;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * "head :- body." A fact has an empty body.
 */
public class TplClause {

    public TplExpression mHead;
    public List<TplExpression> mBody = new ArrayList<>();

    @Override
    public String toString() {
        if (mBody.isEmpty()) {
            return mHead + ".";
        }
        return mHead + " :- " + mBody.stream().map(Object::toString).collect(Collectors.joining(", ")) + ".";
    }
}
