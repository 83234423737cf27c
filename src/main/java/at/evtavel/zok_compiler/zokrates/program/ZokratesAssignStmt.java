/*
 * Renders an assignment "name = expr" to an existing variable, taking the name directly or from a
 * parameter or declaration.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesAssignStmt extends ZokratesStmt {
    protected final String id;
    protected final ZokratesExpr expr;

    public ZokratesAssignStmt(ZokratesParameter param, ZokratesExpr expr) {
        this.id = param.id;
        this.expr = expr;
    }

    public ZokratesAssignStmt(ZokratesDeclStmt decl, ZokratesExpr expr) {
        this.id = decl.id;
        this.expr = expr;
    }

    public ZokratesAssignStmt(String id, ZokratesExpr expr) {
        this.id = id;
        this.expr = expr;
    }

    @Override
    public String getString() throws ZokratesException {
        // The pieces are joined with spaces, so id "x" and expression "y + 1" render "x = y + 1".
        // No terminator or indent is added here.
        return String.join(" ",
                this.id,
                "=",
                this.expr.getString());
    }
}
