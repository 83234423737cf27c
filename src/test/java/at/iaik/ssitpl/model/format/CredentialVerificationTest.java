/*
 * Builds a registration transaction whose verifiable credential is signed by one LdSigner and
 * whose whole body is signed by another. It writes the transaction and a policy to the temp dir
 * and runs LocalATVClient.verify on both files. POLICY resolves the issuer and subject DIDs to
 * keys, checks both signatures, checks that the age from the birth date is at least 18, prints the
 * username and checks the shared zk proof. The fields policy, issuerDid and compact let a test
 * change one input before calling verify. The lines field collects report output across calls.
 */
package at.iaik.ssitpl.model.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.evtavel.zok_compiler.ZkWorkdir;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.garrevia.verifier.client.LocalATVClient;
import eu.garrevia.verifier.model.report.BufferedStdOutReportObserver;
import eu.garrevia.verifier.model.report.Report;

import info.weboftrust.ldsignatures.verifier.LdSigner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A registration carrying a verifiable credential, checked by the full policy.
 */
class CredentialVerificationTest {

    /**
     * Goal order fixes report order: both verify_signature goals come before print(U).
     * acceptsSignedCredentialOfAnAdult relies on this when it checks the first three report lines.
     */
    static final String POLICY = "accept(Form) :-\n"
            + "    extract(Form, verifiable_credential, VC),\n"
            + "    extract(VC, didIssuer, Iss), resolve(Iss, IssDoc), extract(IssDoc, pk, IssKey),\n"
            + "    verify_signature(VC, IssKey),\n"
            + "    extract(VC, didSubject, Sub), resolve(Sub, SubDoc), extract(SubDoc, pk, SubKey),\n"
            + "    verify_signature(Form, SubKey),\n"
            + "    extract(VC, birthDate, B), calculateAge(B, Age), Age >= 18,\n"
            + "    extract(Form, username, U), print(U),\n"
            + "    zk_student(Form).\n"
            + "zk_student(Form) :- extract(Form, credentialType, student_id_card), extract(Form, size, Size), Size >= 100.\n";
    /**
     * Default vocabulary, so the plain keys of the credential and transaction expand to terms
     * without being listed one by one.
     */
    static final Map<String, Object> CONTEXT = Map.of("@vocab", "urn:example#");
    static final ObjectMapper mapper = new ObjectMapper();

    @TempDir
    Path dir;

    /**
     * The VC names subject.did as its subject, so the policy resolves SubKey from the same signer
     * that signs the transaction.
     */
    final LdSigner issuer = new LdSigner(1);
    final LdSigner subject = new LdSigner(2);
    /**
     * Kept for the whole test, so lines from several verify calls accumulate. subList(0, 3)
     * therefore sees the first call's output.
     */
    final BufferedStdOutReportObserver lines = new BufferedStdOutReportObserver();
    String policy = POLICY;
    String issuerDid;
    boolean compact;

    /**
     * The VC signed by the issuer (then its birthDate changed if given), in a transaction signed
     * by signer, laid out with spaces and line breaks, or as one line if compact.
     */
    boolean verify(LocalDate birthDate, String changedBirthDate, LdSigner signer) throws Exception {
        Map<String, Object> vc = new LinkedHashMap<>();
        vc.put("@context", CONTEXT);
        vc.put("type", List.of("VerifiableCredential", "BirthDate"));
        // issuerDid stays null unless a test sets it, and then the issuer's own DID is used.
        vc.put("issuer", issuerDid == null ? issuer.did : issuerDid);
        vc.put("issuanceDate", "2026-01-01T00:00:00Z");
        vc.put("credentialSubject", Map.of("id", subject.did, "birthDate", birthDate.toString()));
        // Signing comes before the optional change, so a changed birth date is no longer covered
        // by the issuer's signature.
        issuer.sign(vc);
        if (changedBirthDate != null) {
            vc.put("credentialSubject", Map.of("id", subject.did, "birthDate", changedBirthDate));
        }
        // Every transaction carries the proof made for size 196 and points at the shared workdir.
        Map<String, Object> zkProof = Map.of("zk_student", Map.of("hash", ZkWorkdir.hash(196), "path", ZkWorkdir.prepared().toString()));
        Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("@context", CONTEXT);
        transaction.put("transaction_type", "registrationFormat");
        transaction.put("verifiable_credential", vc);
        transaction.put("data", Map.of("user", "alice"));
        transaction.put("zk_proof", zkProof);
        // Signing happens after every field is set. The resulting proof entry is read back from
        // transaction when the laid-out text is built.
        signer.sign(transaction);

        Path transactionFile = dir.resolve("transaction.json");
        // The hand-built layout keeps the same fields but adds line breaks, a space before a colon
        // and uneven indentation, so the test also covers parsing that does not depend on layout.
        // The compact form is the mapper's single-line output.
        Files.writeString(transactionFile, compact ? mapper.writeValueAsString(transaction) : "{\n"
                + "  \"@context\": " + mapper.writeValueAsString(CONTEXT) + ",\n"
                + "  \"transaction_type\": \"registrationFormat\",\n"
                + "  \"verifiable_credential\" : " + mapper.writeValueAsString(vc) + ",\n"
                + "   \"data\": {\"user\": \"alice\"},\n"
                + "  \"zk_proof\": " + mapper.writeValueAsString(zkProof) + ",\n"
                + "  \"proof\": " + mapper.writeValueAsString(transaction.get("proof")) + "\n"
                + "}\n");
        Path policyFile = dir.resolve("policy.tpl");
        Files.writeString(policyFile, policy);
        Report report = new Report();
        report.addObserver(lines);
        // Returns the verifier's verdict; the observer receives the printed lines along the way.
        return new LocalATVClient(report).verify(policyFile.toString(), transactionFile.toString());
    }

    @Test
    void acceptsSignedCredentialOfAnAdult() throws Exception {
        assertTrue(verify(LocalDate.of(2000, 1, 1), null, subject), lines.getLines().toString());
        assertEquals(List.of("Signature Verification successful.", "Signature Verification successful.",
                "username: alice"), lines.getLines().subList(0, 3));
        // This line can appear anywhere in the collected output, not only among the first three.
        assertTrue(lines.getLines().contains("Verification of zkTPL proof done: success!"));
        compact = true;
        // Same inputs as before, now written on a single line.
        assertTrue(verify(LocalDate.of(2000, 1, 1), null, subject), lines.getLines().toString());
    }

    @Test
    void refusesUnsignedDidDocumentAndUnresolvedIssuer() throws Exception {
        String resolveIssuer = "accept(Form) :- extract(Form, verifiable_credential, VC), extract(VC, didIssuer, Iss), resolve(Iss, IssDoc)";
        // The resolved DID document is checked as if it were a signed object, and the test expects
        // that check to fail.
        policy = resolveIssuer + ", extract(IssDoc, pk, IssKey), verify_signature(IssDoc, IssKey).\n";
        assertFalse(verify(LocalDate.of(2000, 1, 1), null, subject));
        policy = resolveIssuer + ".\n";
        // With the bare resolution policy, an issuer DID that the resolver does not turn into a
        // document must still cause rejection.
        issuerDid = "did:web:issuer.example.org";
        assertFalse(verify(LocalDate.of(2000, 1, 1), null, subject));
    }

    @Test
    void refusesChangedCredentialForeignSignerAndMinor() throws Exception {
        // The three calls cover a birth date changed after signing, a transaction signed by a key
        // that is not the subject's, and a subject aged 17, which fails Age >= 18.
        assertFalse(verify(LocalDate.of(2000, 1, 1), "1990-01-01", subject));
        assertFalse(verify(LocalDate.of(2000, 1, 1), null, new LdSigner(3)));
        assertFalse(verify(LocalDate.now().minusYears(17), null, subject));
    }
}
