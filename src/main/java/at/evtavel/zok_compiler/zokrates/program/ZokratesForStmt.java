/*
 * Renders a counted loop block in three parts. The first line is "for type name in start .. end
 * do". The body list follows with one statement per line, one level deeper. The block closes with
 * "endfor" at this node's own indent.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesForStmt extends ZokratesStmt {
    protected final ZokratesType counterType;
    protected final String counterName;
    protected final Integer rangeStart;
    protected final Integer rangeEnd;
    protected final ZokratesList bodyStmts;

    public ZokratesForStmt(ZokratesType counterType,
                           String counterName,
                           Integer rangeStart,
                           Integer rangeEnd,
                           ZokratesList bodyStmts) {
        this.counterType = counterType;
        this.counterName = counterName;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.bodyStmts = bodyStmts;
    }

    @Override
    public String getString() throws ZokratesException {
        // The body layout is set on the list only at render time, so intendDepth must be set on
        // this node before getString, and the settings stay on the shared list. Example: at depth
        // 1, the body renders at depth 2 and endfor is prefixed by ZokratesIntend.get(1).
        this.bodyStmts.setSeparator(lineSeparator);
        this.bodyStmts.setIntendDepth(this.intendDepth + 1);

        String forHead = String.join(" ",
                "for",
                this.counterType.getString(),
                this.counterName,
                "in",
                this.rangeStart.toString(),
                "..",
                this.rangeEnd.toString(),
                "do");
        String forEnd = "endfor";

        return forHead + lineSeparator +
                this.bodyStmts.getString() + lineSeparator +
                ZokratesIntend.get(this.intendDepth) +
                forEnd;
    }
}
