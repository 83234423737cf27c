/*
 * Makes a deterministic Ed25519 key and its did:key from a seed, and signs maps with an
 * Ed25519Signature2020 proof over the input Ed25519Signature2020LdVerifier derives, so tests get
 * documents the verifier accepts.
 */
package info.weboftrust.ldsignatures.verifier;

import io.ipfs.multibase.Multibase;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * An Ed25519 key with its did:key that signs JSON-LD documents as the verifier checks them; makes
 * test data.
 */
public final class LdSigner {

    public final String did;
    private final Ed25519PrivateKeyParameters key;

    public LdSigner(int seed) {
        byte[] bytes = new byte[32];
        // All 32 bytes equal the seed, so a seed gives the same key every run; the cast keeps the
        // low byte, so 257 acts as 1.
        Arrays.fill(bytes, (byte) seed);
        key = new Ed25519PrivateKeyParameters(bytes, 0);
        byte[] multicodec = new byte[34];
        // Multicodec prefix 0xed 0x01 for an Ed25519 public key, then the 32 key bytes.
        multicodec[0] = (byte) 0xed;
        multicodec[1] = 0x01;
        System.arraycopy(key.generatePublicKey().getEncoded(), 0, multicodec, 2, 32);
        did = "did:key:" + Multibase.encode(Multibase.Base.Base58BTC, multicodec);
    }

    /**
     * Adds an Ed25519Signature2020 proof by this key.
     */
    public Map<String, Object> sign(Map<String, Object> document) throws Exception {
        Map<String, Object> proof = new LinkedHashMap<>();
        proof.put("type", "Ed25519Signature2020");
        proof.put("created", "2026-01-01T00:00:00Z");
        proof.put("verificationMethod", did + "#" + did.substring("did:key:".length()));
        proof.put("proofPurpose", "assertionMethod");
        // The proof must be in the document before computing the signing input; proofValue is
        // added only afterwards.
        document.put("proof", proof);
        byte[] input = Ed25519Signature2020LdVerifier.signingInput(document);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(input, 0, input.length);
        proof.put("proofValue", Multibase.encode(Multibase.Base.Base58BTC, signer.generateSignature()));
        return document;
    }
}
