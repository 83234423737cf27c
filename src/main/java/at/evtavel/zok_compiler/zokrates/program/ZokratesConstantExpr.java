/*
 * Renders a literal: a program-model node renders through its own getString, and any other object
 * through toString, so 5 renders "5".
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesConstantExpr extends ZokratesExpr {
    protected final Object constant;

    public ZokratesConstantExpr(Object constant) {
        this.constant = constant;
    }

    @Override
    public String getString() throws ZokratesException {
        if (this.constant instanceof Zokrates) {
            return ((Zokrates) this.constant).getString();
        } else {
            return this.constant.toString();
        }
    }
}
