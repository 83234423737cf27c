/*
 * Checks verifyProof on the shared ZkWorkdir proof with the right hash, a wrong hash, an empty
 * hash and an empty program name. It then copies the program and keys to a second dir, proves
 * there with size 50 and expects verification to report false.
 */
package at.evtavel.zok_compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZokratesWorkflowTest {

    @Test
    void provesAndVerifiesOnTheStandIn(@TempDir Path other) throws Exception {
        Path dir = ZkWorkdir.prepared();
        ZokratesCompiler compiler = new ZokratesCompiler();
        // Pins the hex digest for size 196, so any change to hashInput shows up here first.
        assertEquals("0x67bd04e4a58bb0bebc3502f9e17bd31beb7915b30e18402bedebb1a60d4a8d85", ZkWorkdir.hash(196));
        assertTrue(compiler.verifyProof(dir, ZkWorkdir.hash(196), "zk_student"));
        // Size 197 gives a different digest, so the same proof no longer matches.
        assertFalse(compiler.verifyProof(dir, ZkWorkdir.hash(197), "zk_student"));
        assertThrows(ZokratesException.class, () -> compiler.verifyProof(dir, "", "zk_student"));
        assertThrows(ZokratesException.class, () -> compiler.verifyProof(dir, ZkWorkdir.hash(196), ""));

        // the same keys, attributes that break Size >= 100: the proof holds, its output is false
        for (String name : new String[] {"zk_student", "zk_student_abi.json", "zk_student_proving.key", "zk_student_verification.key"}) {
            // Only the program, ABI and keys are copied. computeWitness and generateProof then
            // make a new witness and proof in other.
            Files.copy(dir.resolve(name), other.resolve(name));
        }
        compiler.computeWitness(other, "zk_student", ZkWorkdir.data(50));
        compiler.generateProof(other, "zk_student");
        // Verification yields false here because the attributes fail the condition, not because
        // the proof was made with other keys.
        assertFalse(compiler.verifyProof(other, ZkWorkdir.hash(50), "zk_student"));
    }
}
