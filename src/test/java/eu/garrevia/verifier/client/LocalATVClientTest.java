/*
 * Runs LocalATVClient with ZkWorkdir.POLICY on a minimal registration transaction that carries no
 * signatures. Each test supplies the data and zk_proof parts, so it can vary one of them at a
 * time. The policy only extracts the username, prints it and checks the zk_student proof, so the
 * outcome depends on the user entry and the proof hash.
 */
package eu.garrevia.verifier.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.evtavel.zok_compiler.ZkWorkdir;

import eu.garrevia.verifier.model.report.BufferedStdOutReportObserver;
import eu.garrevia.verifier.model.report.Report;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalATVClientTest {

    @TempDir
    Path dir;

    BufferedStdOutReportObserver lines = new BufferedStdOutReportObserver();

    /**
     * A transaction laid out as RegistrationFormat.extractVC expects.
     */
    boolean verify(String data, String zkProof) throws Exception {
        Path policy = dir.resolve("policy.tpl");
        Files.writeString(policy, ZkWorkdir.POLICY);
        Path transaction = dir.resolve("transaction.json");
        // The irregular spacing is deliberate: the transaction is parsed from text, not built from
        // a map.
        Files.writeString(transaction, "{\n"
                + "  \"transaction_type\": \"registrationFormat\",\n"
                + "  \"verifiable_credential\" : {\"type\": [\"VerifiableCredential\"]},\n"
                + "   \"data\": " + data + ",\n"
                + "  \"zk_proof\": " + zkProof + "\n"
                + "}\n");
        Report report = new Report();
        report.addObserver(lines);
        return new LocalATVClient(report).verify(policy.toString(), transaction.toString());
    }

    static String zkProof(String hash) throws Exception {
        // Points the verifier at the shared workdir. The hash must be ZkWorkdir.hash output for
        // the proof to check out.
        return "{\"zk_student\": {\"hash\": \"" + hash + "\", \"path\": \"" + ZkWorkdir.prepared() + "\"}}";
    }

    @Test
    void acceptsTransactionWithUserAndProof() throws Exception {
        assertTrue(verify("{\"user\": \"alice\"}", zkProof(ZkWorkdir.hash(196))));
        // The username comes from data.user.
        assertTrue(lines.getLines().contains("username: alice"), lines.getLines().toString());
        assertTrue(lines.getLines().contains("Verification of zkTPL proof done: success!"));
    }

    @Test
    void refusesWrongHashMissingProofOrMissingUser() throws Exception {
        // The three calls cover a hash for size 197, an empty zk_proof object, and data that names
        // the user under name instead of user.
        assertFalse(verify("{\"user\": \"alice\"}", zkProof(ZkWorkdir.hash(197))));
        assertFalse(verify("{\"user\": \"alice\"}", "{}"));
        assertFalse(verify("{\"name\": \"alice\"}", zkProof(ZkWorkdir.hash(196))));
    }
}
