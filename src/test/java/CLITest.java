/*
 * Starts the CLI class in a child JVM on the test classpath with only --verify. It checks that the
 * missing wd option makes it exit with status 1 and print the Verifier usage.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CLITest {

    @Test
    void printsUsageWithoutWorkdir() throws Exception {
        // Merging stderr into stdout lets one read capture both the error and the usage text.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "CLI", "--verify")
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing required option: wd") && output.contains("usage: Verifier"), output);
    }
}
