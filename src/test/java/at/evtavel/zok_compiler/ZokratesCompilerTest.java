/*
 * Compiles small policies that differ only in the zk_student condition, then checks either the
 * generated ZoKrates source or the exception raised. compile() puts the condition into POLICY,
 * writes the policy to the per-test temp dir and runs the compiler with that dir as output. It
 * then returns the file named zk_student, and the tests look for substrings in it. The error tests
 * pass conditions that break the lexer, the parser, the type checker or the zk-call rule.
 */
package at.evtavel.zok_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.evtavel.zok_compiler.exceptions.LexerException;
import at.evtavel.zok_compiler.exceptions.SyntaxException;
import at.evtavel.zok_compiler.exceptions.TypeCheckingException;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZokratesCompilerTest {

    /**
     * The %s is placed after the size extraction and before the final period. A condition can
     * therefore add goals after a comma, or close the clause with its own period and start new
     * clauses.
     */
    static final String POLICY = "accept(Form) :- extract(Form, username, U), print(U), zk_student(Form).\n"
            + "zk_student(Form) :- extract(Form, credentialType, student_id_card), extract(Form, size, Size), %s.\n";

    @TempDir
    Path dir;

    String compile(String condition) throws Exception {
        Path policy = dir.resolve("policy.tpl");
        Files.writeString(policy, String.format(POLICY, condition));
        new ZokratesCompiler().compile(policy, dir, true, false);
        // Only the zk_student output is returned; the test that needs info.json reads it itself.
        return Files.readString(dir.resolve("zk_student"));
    }

    @Test
    void compilesZkClauseToZokratesSource() throws Exception {
        String zok = compile("Size >= 100");
        assertTrue(zok.contains("private field[4] credentialType"), zok);
        assertTrue(zok.contains("private u32 size"), zok);
        // The first credentialType constant gets the suffix comp_0; the next test shows that a
        // second one gets comp_1.
        assertTrue(zok.contains("compareString(credentialType, credentialType_comp_0)"), zok);
        assertTrue(zok.contains("size >= 100"), zok);
        assertTrue(zok.contains("sha256(data_hash)"), zok);
        // A public u32[8] holds 8 × 32 = 256 bits, the size of a SHA-256 digest.
        assertTrue(zok.contains(" u32[8] pub_hash)"), zok);
        assertTrue(Files.readString(dir.resolve("info.json")).contains("\"zk_student\""));
    }

    @Test
    void comparesRepeatedAttributeWithEachConstant() throws Exception {
        // A second extraction of credentialType with another constant must produce a second,
        // separately numbered comparison.
        String zok = compile("Size >= 100, extract(Form, credentialType, student_card)");
        assertTrue(zok.contains("compareString(credentialType, credentialType_comp_1)"), zok);
    }

    @Test
    void foldsArithmeticInRelation() throws Exception {
        // 50 * 2 is folded at compile time, so the source holds the literal 100 rather than a
        // product.
        assertTrue(compile("Size >= 50 * 2").contains("size >= 100"));
    }

    @Test
    void reportsSyntaxErrorWithLineAndPosition() {
        SyntaxException e = assertThrows(SyntaxException.class, () -> compile("Size >= 100.\nfoo(X) :- bar(X"));
        assertTrue(e.getMessage().startsWith("3:15 "), e.getMessage());
    }

    @Test
    void reportsUnknownCharacter() {
        // # is not a character the lexer knows, so the failure comes before parsing.
        assertThrows(LexerException.class, () -> compile("Size >= 100 # 2"));
    }

    @Test
    void reportsConstantUsedAsNumber() {
        // big is a constant, not a number, so comparing it with Size fails type checking.
        assertThrows(TypeCheckingException.class, () -> compile("Size >= big"));
    }

    @Test
    void refusesZkPredicateCallingZkPredicate() {
        ZokratesException e = assertThrows(ZokratesException.class, () -> compile("Size >= 100, zk_other(Form)"));
        // The exact message text is asserted, so any change to its wording breaks this test.
        assertEquals("Calling an zk predicate from an zk predicate is not allowed", e.getMessage());
    }
}
