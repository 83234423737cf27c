/*
 * Renders a typed declaration with an initializer, "type name = expr", joined with spaces. Its id
 * lets access and assignment nodes refer to the declared variable.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesDeclStmt extends ZokratesStmt {
    protected final ZokratesType type;
    protected final String id;
    protected final ZokratesExpr expr;

    public ZokratesDeclStmt(ZokratesType type, String id, ZokratesExpr expr) {
        this.type = type;
        this.id = id;
        this.expr = expr;
    }

    @Override
    public String getString() throws ZokratesException {
        return String.join(" ",
                this.type.getString(),
                this.id,
                "=",
                this.expr.getString());
    }

}
