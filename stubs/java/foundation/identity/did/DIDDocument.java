// Stand-in for did-common-java's DIDDocument, which no registry here serves: a DID document held
// as its JSON object.
package foundation.identity.did;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DIDDocument {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Object> jsonObject;

    private DIDDocument(Map<String, Object> jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Parses a DID document; bad JSON throws an unchecked IllegalArgumentException.
     */
    public static DIDDocument fromJson(String json) {
        try {
            return new DIDDocument(mapper.readValue(json, new TypeReference<Map<String, Object>>() { }));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid DID document: " + e.getMessage(), e);
        }
    }

    /**
     * The "authentication" entries in order; a reference ("did:…#frag" or "#frag") is looked up
     * among the document's "verificationMethod" entries.
     */
    public List<VerificationMethod> getAuthenticationVerificationMethods() {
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
        return id.startsWith("#") ? jsonObject.get("id") + id : id;
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : value == null ? List.of() : List.of(value);
    }

    @Override
    public String toString() {
        try {
            return mapper.writeValueAsString(jsonObject);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
