/*
 * Renders a variable reference, optionally followed by index brackets, such as a[0][i].
 * Constructors take the name directly or from a parameter or declaration, with an optional list of
 * Integer or String indices. getString appends one "[index]" per element, in order.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesAccessExpr extends ZokratesExpr {
    protected final String id;
    /**
     * Holds Integer or String elements; an empty array renders just the bare name.
     */
    protected final Object[] arrayAccess;

    public ZokratesAccessExpr(ZokratesParameter param) {
        this.id = param.id;
        this.arrayAccess = new Object[0];
    }

    public ZokratesAccessExpr(ZokratesDeclStmt decl) {
        this.id = decl.id;
        this.arrayAccess = new Object[0];
    }

    public ZokratesAccessExpr(String id) {
        this.id = id;
        this.arrayAccess = new Object[0];
    }

    public ZokratesAccessExpr(ZokratesParameter param, String... arrayAccess) {
        this.id = param.id;
        this.arrayAccess = arrayAccess;
    }

    public ZokratesAccessExpr(ZokratesDeclStmt decl, String... arrayAccess) {
        this.id = decl.id;
        this.arrayAccess = arrayAccess;
    }

    public ZokratesAccessExpr(String id, String... arrayAccess) {
        this.id = id;
        this.arrayAccess = arrayAccess;
    }

    public ZokratesAccessExpr(ZokratesParameter param, Integer... arrayAccess) {
        this.id = param.id;
        this.arrayAccess = arrayAccess;
    }

    public ZokratesAccessExpr(ZokratesDeclStmt decl, Integer... arrayAccess) {
        this.id = decl.id;
        this.arrayAccess = arrayAccess;
    }

    public ZokratesAccessExpr(String id, Integer... arrayAccess) {
        this.id = id;
        this.arrayAccess = arrayAccess;
    }

    @Override
    public String getString() throws ZokratesException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(id);

        // Example: id "x" with indices 2 and "i" renders "x[2][i]".
        for (Object index : arrayAccess) {
            // A null index fails both instanceof checks and raises ZokratesException.
            if (!(index instanceof Integer) && !(index instanceof String)) {
                throw new ZokratesException("Invalid ArrayType");
            }
            stringBuilder.append("[").append(index).append("]");
        }

        return stringBuilder.toString();
    }
}
