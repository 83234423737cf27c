/*
 * Renders a ZoKrates return line: the indent for its depth, then "return" and the rendered
 * expression joined by a space.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesRetStmt extends ZokratesStmt {

    protected final ZokratesExpr expr;

    public ZokratesRetStmt(ZokratesExpr expr){
        this.expr = expr;
    }

    @Override
    public String getString() throws ZokratesException {
        return ZokratesIntend.get(intendDepth) + String.join(" ", "return", expr.getString());
    }
}
