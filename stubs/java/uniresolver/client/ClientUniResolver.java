// Stand-in for uni-resolver-client's ClientUniResolver, which no registry here serves. It
// contacts no resolver: it resolves did:key Ed25519 identifiers itself, building the DID
// document from the key in the identifier; any other DID is not found.
package uniresolver.client;

import io.ipfs.multibase.Multibase;

import java.util.Map;

import uniresolver.ResolutionException;
import uniresolver.result.ResolveRepresentationResult;

public class ClientUniResolver {

    private static final String DID_KEY = "did:key:";

    private String resolveUri;

    /**
     * The resolver's address; kept, but no request is sent there.
     */
    public void setResolveUri(String resolveUri) {
        this.resolveUri = resolveUri;
    }

    public ResolveRepresentationResult resolveRepresentation(String did, Map<String, Object> resolutionOptions) throws ResolutionException {
        if (did == null || !did.startsWith(DID_KEY)) {
            throw new ResolutionException("notFound: " + did);
        }
        String key = did.substring(DID_KEY.length());
        byte[] bytes;
        try {
            bytes = Multibase.decode(key);
        } catch (IllegalArgumentException e) {
            throw new ResolutionException("invalidDid: " + did);
        }
        // multicodec ed25519-pub (0xed 0x01) and a 32-byte key
        if (bytes.length != 34 || bytes[0] != (byte) 0xed || bytes[1] != 0x01) {
            throw new ResolutionException("invalidDid: " + did);
        }
        String method = did + "#" + key;
        return new ResolveRepresentationResult("{\"@context\": [\"https://www.w3.org/ns/did/v1\", "
                + "\"https://w3id.org/security/suites/ed25519-2020/v1\"], \"id\": \"" + did + "\", "
                + "\"verificationMethod\": [{\"id\": \"" + method + "\", \"type\": \"Ed25519VerificationKey2020\", "
                + "\"controller\": \"" + did + "\", \"publicKeyMultibase\": \"" + key + "\"}], "
                + "\"authentication\": [\"" + method + "\"], \"assertionMethod\": [\"" + method + "\"]}");
    }
}
