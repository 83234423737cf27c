// Stand-in for did-common-java's DIDDocument, which no registry here serves: a DID document, a
// JSON-LD object as the jsonld stand-in holds it.
package foundation.identity.did;

import foundation.identity.jsonld.JsonLDObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DIDDocument extends JsonLDObject {

    private DIDDocument(Map<String, Object> jsonObject) {
        super(jsonObject);
    }

    /**
     * Parses a DID document; bad JSON throws an unchecked IllegalArgumentException.
     */
    public static DIDDocument fromJson(String json) {
        return new DIDDocument(JsonLDObject.fromJson(json).getJsonObject());
    }

    /**
     * The "authentication" entries in order; a reference ("did:…#frag" or "#frag") is looked up
     * among the document's "verificationMethod" entries.
     */
    public List<VerificationMethod> getAuthenticationVerificationMethods() {
        Map<String, Object> jsonObject = getJsonObject();
        List<VerificationMethod> methods = new ArrayList<>();
        for (Object entry : list(jsonObject.get("authentication"))) {
            if (entry instanceof Map) {
                methods.add(new VerificationMethod((Map<String, Object>) entry));
            } else if (entry instanceof String) {
                String ref = entry.toString().startsWith("#") ? jsonObject.get("id") + entry.toString() : entry.toString();
                for (Object method : list(jsonObject.get("verificationMethod"))) {
                    if (method instanceof Map && ref.equals(absoluteId((Map<String, Object>) method))) {
                        methods.add(new VerificationMethod((Map<String, Object>) method));
                    }
                }
            }
        }
        return methods;
    }

    private String absoluteId(Map<String, Object> method) {
        String id = String.valueOf(method.get("id"));
        return id.startsWith("#") ? getJsonObject().get("id") + id : id;
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);
    }
}
