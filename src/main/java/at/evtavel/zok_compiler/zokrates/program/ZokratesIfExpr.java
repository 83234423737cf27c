/*
 * Renders a conditional expression on one line, joined with spaces. For example, condition "x ==
 * 1", then "2" and else "3" give "if x == 1 then 2 else 3 fi".
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesIfExpr extends ZokratesExpr {
    protected final ZokratesExpr conditionExpr;
    protected final ZokratesExpr thenExpr;
    protected final ZokratesExpr elseExpr;

    public ZokratesIfExpr(ZokratesExpr conditionExpr, ZokratesExpr thenExpr, ZokratesExpr elseExpr) {
        this.conditionExpr = conditionExpr;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }

    @Override
    public String getString() throws ZokratesException {
        return String.join(" ",
                "if",
                this.conditionExpr.getString(),
                "then",
                this.thenExpr.getString(),
                "else",
                this.elseExpr.getString(),
                "fi");
    }
}
