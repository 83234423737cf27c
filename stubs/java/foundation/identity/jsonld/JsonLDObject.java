// Stand-in for jsonld-common-java's JsonLDObject, which no registry here serves: a JSON-LD
// object held as a JSON map.
package foundation.identity.jsonld;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonLDObject {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, Object> jsonObject;

    public JsonLDObject(Map<String, Object> jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Parses a JSON object; bad JSON throws an unchecked IllegalArgumentException.
     */
    public static JsonLDObject fromJson(String json) {
        try {
            return new JsonLDObject(mapper.readValue(json, new TypeReference<Map<String, Object>>() { }));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    public Map<String, Object> getJsonObject() {
        return jsonObject;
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
