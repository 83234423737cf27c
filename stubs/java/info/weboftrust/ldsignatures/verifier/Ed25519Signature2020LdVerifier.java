// Stand-in for ld-signatures-java's Ed25519Signature2020LdVerifier, which no registry here
// serves: the Ed25519Signature2020 check with titanium-json-ld, titanium-rdfc (URDNA2015) and
// BouncyCastle. No remote JSON-LD context is loaded; a document naming one fails.
package info.weboftrust.ldsignatures.verifier;

import com.apicatalog.jsonld.JsonLd;
import com.apicatalog.jsonld.JsonLdError;
import com.apicatalog.jsonld.JsonLdErrorCode;
import com.apicatalog.jsonld.document.JsonDocument;
import com.apicatalog.rdf.RdfNQuad;
import com.apicatalog.rdf.canon.RdfCanonicalizer;
import com.apicatalog.rdf.io.nquad.NQuadsWriter;

import foundation.identity.jsonld.JsonLDException;
import foundation.identity.jsonld.JsonLDObject;

import io.ipfs.multibase.Multibase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public class Ed25519Signature2020LdVerifier {

    private final byte[] publicKey;

    public Ed25519Signature2020LdVerifier(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Checks the document's "proof" with the key.
     */
    public boolean verify(JsonLDObject document) throws IOException, GeneralSecurityException, JsonLDException {
        Map<String, Object> json = document.getJsonObject();
        if (!(json.get("proof") instanceof Map)) {
            return false;
        }
        Map<String, Object> proof = (Map<String, Object>) json.get("proof");
        if (!"Ed25519Signature2020".equals(proof.get("type"))) {
            throw new GeneralSecurityException("Unexpected proof type: " + proof.get("type"));
        }
        if (!(proof.get("proofValue") instanceof String)) {
            throw new GeneralSecurityException("Missing proofValue");
        }
        byte[] input = signingInput(json);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(input, 0, input.length);
        return signer.verifySignature(Multibase.decode((String) proof.get("proofValue")));
    }

    /**
     * What is signed: SHA-256 of the canonical proof options (the proof without its value, under
     * the document's context) followed by SHA-256 of the canonical document without its proof.
     */
    static byte[] signingInput(Map<String, Object> document) throws IOException, GeneralSecurityException, JsonLDException {
        Map<String, Object> options = new LinkedHashMap<>((Map<String, Object>) document.get("proof"));
        options.remove("proofValue");
        options.remove("jws");
        options.remove("signatureValue");
        if (document.containsKey("@context")) {
            options.put("@context", document.get("@context"));
        }
        Map<String, Object> unsigned = new LinkedHashMap<>(document);
        unsigned.remove("proof");

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] input = new byte[64];
        System.arraycopy(sha256.digest(canonicalize(options)), 0, input, 0, 32);
        System.arraycopy(sha256.digest(canonicalize(unsigned)), 0, input, 32, 32);
        return input;
    }

    /**
     * URDNA2015 canonical N-Quads of a JSON-LD object, as UTF-8.
     */
    private static byte[] canonicalize(Map<String, Object> json) throws IOException, JsonLDException {
        try {
            JsonDocument document = JsonDocument.of(new ByteArrayInputStream(
                    new JsonLDObject(json).toString().getBytes(StandardCharsets.UTF_8)));
            List<RdfNQuad> quads = JsonLd.toRdf(document)
                    .loader((url, options) -> {
                        throw new JsonLdError(JsonLdErrorCode.LOADING_REMOTE_CONTEXT_FAILED, "Remote context not loaded: " + url);
                    })
                    .get().toList();
            List<String> lines = new ArrayList<>();
            for (RdfNQuad quad : RdfCanonicalizer.canonicalize(quads)) {
                StringWriter line = new StringWriter();
                new NQuadsWriter(line).write(quad);
                lines.add(line.toString());
            }
            Collections.sort(lines);
            return String.join("", lines).getBytes(StandardCharsets.UTF_8);
        } catch (JsonLdError e) {
            throw new JsonLDException(e);
        }
    }
}
