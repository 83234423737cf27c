/*
 * Renders a single-line source comment, prefixing the given text with two slashes and a space.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesCommentStmt extends ZokratesStmt {

    private final String comment;

    public ZokratesCommentStmt(String comment) {
        this.comment = comment;
    }

    @Override
    public String getString() throws ZokratesException {
        return "// " + this.comment;
    }
}
