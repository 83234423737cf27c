/*
 * Renders a ZoKrates import line from a path and an optional alias; getString reads only the path
 * and the alias.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesImportStmt extends ZokratesStmt {
    protected final String tag;
    protected final String path;
    protected final String asName;

    public ZokratesImportStmt(final String tag, final String path, final String asName) {
        this.tag = tag;
        this.path = path;
        this.asName = asName;
    }

    @Override
    public String getString() throws ZokratesException {
        String stmt = "import \"" + this.path + "\"";

        // A null or empty alias gives just import "path". Otherwise " as alias" is appended, so
        // path lib with alias h gives import "lib" as h.
        if (this.asName != null && !this.asName.isEmpty()) {
            stmt += " as " + this.asName;
        }

        return stmt;
    }
}
