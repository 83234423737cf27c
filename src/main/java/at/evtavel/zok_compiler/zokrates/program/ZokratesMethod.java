/*
 * Renders a ZoKrates function definition from an id, its parameters, return types, declarations,
 * assignments and a return statement. It builds the header, then sets the body parts one indent
 * level below the method before rendering them. Body sections are joined in a fixed order:
 * declarations, statements, then the return.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesMethod extends Zokrates {
    protected final String id;
    protected final ZokratesList<ZokratesParameter> params;
    protected final ZokratesList<ZokratesType> returnTypes;
    protected final ZokratesList<ZokratesDeclStmt> decls;
    protected final ZokratesList<ZokratesAssignStmt> stmts;
    protected final ZokratesRetStmt retStmt;

    public ZokratesMethod(final String id, final ZokratesList<ZokratesParameter> params, final ZokratesList<ZokratesType>
            returnTypes, final ZokratesList<ZokratesDeclStmt> decls, final ZokratesList<ZokratesAssignStmt> stmts, final
    ZokratesRetStmt retStmt) {
        this.id = id;
        this.params = params;
        this.returnTypes = returnTypes;
        this.decls = decls;
        this.stmts = stmts;
        this.retStmt = retStmt;
    }

    @Override
    public String getString() throws ZokratesException {
        String methodHead;

        // The return count picks the header form. Zero gives "def f(a):", one gives "def f(a) ->
        // u32:", and several give "def f(a) -> (u32, bool):" using the list separator.
        if (this.returnTypes.size() == 0) {
            methodHead = "def " + this.id + "(" + this.params.getString() + "):";
        } else if (this.returnTypes.size() == 1) {
            methodHead = "def " + this.id + "(" + this.params.getString() + ") -> " + this.returnTypes.getString() + ":";
        } else {
            methodHead = "def " + this.id + "(" + this.params.getString() + ") -> (" + this.returnTypes.getString() + "):";
        }

        // all following statements start with an indent
        this.decls.setIntendDepth(this.intendDepth + 1);
        this.stmts.setIntendDepth(this.intendDepth + 1);
        this.retStmt.setIntendDepth(this.intendDepth + 1);

        // Each section is followed by two lineSeparator values, leaving a blank line between
        // declarations, statements and the return.
        final String methodBody = this.decls.getString() + lineSeparator + lineSeparator + this.stmts.getString()
                + lineSeparator + lineSeparator + this.retStmt.getString();

        return methodHead + "\n" + methodBody;
    }
}
