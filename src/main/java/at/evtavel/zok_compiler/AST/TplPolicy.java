/*
 * Holds the clauses of a policy and turns one chosen clause into a ZoKrates program. It does this
 * by handing TplCompile.clauseToZokProgram the whole clause list together with that clause, and
 * lets its exceptions pass through unchanged.
 */
package at.evtavel.zok_compiler.AST;

import at.evtavel.zok_compiler.exceptions.RelopException;
import at.evtavel.zok_compiler.solver.TplCompile;
import at.evtavel.zok_compiler.zokrates.ZokratesException;
import at.evtavel.zok_compiler.zokrates.program.ZokratesProgram;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole policy: its clauses in file order.
 */
public class TplPolicy {

    public List<TplClause> mPossibleClauses = new ArrayList<>();

    public ZokratesProgram getZokProgram(TplClause clause) throws ZokratesException, RelopException {
        return TplCompile.clauseToZokProgram(mPossibleClauses, clause);
    }
}
