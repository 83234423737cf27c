/*
 * Runs small policies through TplInterpreter with AtvApiDummy and an empty form object. accept()
 * analyses the policy text with ZokratesCompiler and returns whether accept holds. The tests cover
 * backtracking over clauses, a relation no clause satisfies, and the recursion bound.
 */
package at.evtavel.zok_compiler.solver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.evtavel.zok_compiler.AST.TplTermObject;
import at.evtavel.zok_compiler.ZokratesCompiler;
import at.evtavel.zok_compiler.exceptions.InfinityLoopException;
import at.evtavel.zok_compiler.util.AtvApiDummy;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class TplInterpreterTest {

    static boolean accept(String policy) throws Exception {
        return new TplInterpreter(ZokratesCompiler.getAnalyzedProgram(policy), new AtvApiDummy())
                .accept(new TplTermObject(new ArrayList<>()));
    }

    @Test
    void backtracksToTheNextClause() throws Exception {
        // pick(3) gives 3 * 2 = 6, which is not > 10, so the interpreter must retry with pick(7):
        // 14 > 10 holds.
        assertTrue(accept("accept(F) :- pick(X), X * 2 > 10.\npick(3).\npick(7).\n"));
    }

    @Test
    void failsWhenNoClauseSatisfiesTheRelation() throws Exception {
        // Neither 3 nor 7 is >= 8, so every clause is tried and accept fails.
        assertFalse(accept("accept(F) :- pick(X), X >= 8.\npick(3).\npick(7).\n"));
    }

    @Test
    void stopsRecursionAtTheDepthBound() {
        // loop has no base clause, so the only way out is the interpreter's depth bound.
        assertThrows(InfinityLoopException.class, () -> accept("accept(F) :- loop(F).\nloop(F) :- loop(F).\n"));
    }
}
