/*
 * Statement that renders as a bare newline, giving blank lines in the generated program.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesNewLineStmt extends ZokratesStmt {
    public ZokratesNewLineStmt() {
    }

    @Override
    public String getString() throws ZokratesException {
        return "\n";
    }
}
