/*
 * Gives the tests one workdir in which the CLI has compiled POLICY, run setup and made a proof,
 * along with the attribute data and hash that fit that proof. prepared() runs the three CLI steps
 * in a fresh temp directory and caches the directory in sDir, so later callers reuse it.
 * hash(size) is the hex form of the same digest that data(size) carries as raw bytes in pub_hash.
 * Both are built from the byte layout in hashInput.
 */
package at.evtavel.zok_compiler;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.program.ZokratesInteger;
import at.evtavel.zok_compiler.zokrates.program.ZokratesString;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A workdir holding the zk_student program compiled, set up and proven by the CLI's actions.
 * Proving takes minutes, so it is made once per test run.
 */
public final class ZkWorkdir {

    /**
     * The proof attests Size >= 100, so tests use size 196 for a passing hash and 50 or 197 for
     * failing ones.
     */
    public static final String POLICY = "accept(Form) :- extract(Form, username, U), print(U), zk_student(Form).\n"
            + "zk_student(Form) :- extract(Form, credentialType, student_id_card), extract(Form, size, Size), Size >= 100.\n";

    /**
     * Set only after all three CLI steps return, so a failed step leaves it null and the next call
     * starts again in a new temp directory.
     */
    private static Path sDir;

    /**
     * Synchronized so that concurrent callers wait for the single build instead of each starting
     * their own.
     */
    public static synchronized Path prepared() throws Exception {
        if (sDir == null) {
            Path dir = Files.createTempDirectory("zk");
            Files.writeString(dir.resolve("policy.tpl"), POLICY);
            // Every step works in the same dir, so the order compile, setup, prove matters: setup
            // needs the compiled program, and prove needs its keys.
            cli("--compile", "--workdir", dir.toString(), "--policy", dir.resolve("policy.tpl").toString());
            cli("--setup", "--workdir", dir.toString());
            cli("--prove", "--workdir", dir.toString());
            sDir = dir;
        }
        return sDir;
    }

    /**
     * Runs the program's start class, which lies in the unnamed package.
     */
    private static void cli(String... args) throws Exception {
        // Reflection is needed because a class in the unnamed package cannot be imported from a
        // named package. The (Object) cast makes invoke pass args as the single String[] parameter
        // instead of spreading it as varargs.
        Class.forName("CLI").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    public static Map<String, Object> data(int size) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("credentialType", "student_id_card");
        data.put("size", size);
        // pub_hash holds the raw digest bytes, not the hex string that hash() returns.
        data.put("pub_hash", FunctionUtil.getSHA256Hash(hashInput(size)));
        return data;
    }

    public static String hash(int size) throws Exception {
        return FunctionUtil.convertByteArrToHexString(FunctionUtil.getSHA256Hash(hashInput(size)));
    }

    /**
     * The credential-type encoding comes first and the size encoding second. Changing this order
     * or the encodings changes every expected hash, including the one pinned in
     * ZokratesWorkflowTest.
     */
    private static byte[] hashInput(int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(ZokratesString.getByteArray("student_id_card"));
        bytes.write(ZokratesInteger.getByteArray(size));
        return bytes.toByteArray();
    }
}
