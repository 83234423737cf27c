package at.evtavel.zok_compiler.solver;

import at.evtavel.zok_compiler.AST.TplExpression;

import java.util.Deque;

/**
 * The goals still to prove and how many steps led here.
 */
public class TplState {

    public final Deque<TplExpression> query;
    public final int currentDepth;

    private TplState(Deque<TplExpression> query, int currentDepth) {
        this.query = query;
        this.currentDepth = currentDepth;
    }

    public static TplState initialState(Deque<TplExpression> query) {
        return new TplState(query, 0);
    }

    /**
     * The next step: the given goals, one level deeper.
     */
    public TplState cloneWith(Deque<TplExpression> query) {
        return new TplState(query, currentDepth + 1);
    }

    public boolean isLeaf() {
        return query.isEmpty();
    }
}
