/*
 * Wraps an inner expression in parentheses, rendering "(inner)" to force grouping inside larger
 * expressions.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesBracketExpr extends ZokratesExpr {
    private final ZokratesExpr expr;

    public ZokratesBracketExpr(ZokratesExpr expr) {
        this.expr = expr;
    }

    @Override
    public String getString() throws ZokratesException {
        return "(" + this.expr.getString() + ")";
    }
}
