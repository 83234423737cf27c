/*
 * Renders a call expression as id(args), with the arguments kept in a ZokratesList that uses the
 * default ", " separator.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesMethodCallExpr extends ZokratesExpr {
    protected final String id;
    protected final ZokratesList argList;

    public ZokratesMethodCallExpr(final String id, final ZokratesExpr... args) {
        this.id = id;
        // Built from varargs, so the argument list is fixed-size and cannot be added to later.
        this.argList = new ZokratesList<>(args);
    }

    @Override
    public String getString() throws ZokratesException {
        if (!this.argList.isEmpty()) {
            return this.id + "(" + this.argList.getString() + ")";
        } else {
            return this.id + "()";
        }
    }
}
