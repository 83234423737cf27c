/*
 * Parses a JSON ABI description into arrays of input and output descriptors, and turns a map of
 * named Java values into the JSON argument list those inputs expect. Jackson fills the private
 * fields through the setters and the @JsonProperty mapping. getJSONInput then walks the inputs in
 * ABI order and looks each name up in the caller's map. ZokratesJavaType picks a wrapper for each
 * value, and that wrapper renders its JSON.
 */
package at.evtavel.zok_compiler.zokrates;

import at.evtavel.zok_compiler.zokrates.program.ZokratesJavaType;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZokratesABI {
    private InpOut[] inputs;
    private InpOut[] outputs;

    /**
     * Any Jackson parse or mapping failure is rethrown as ZokratesException, with the original
     * error text in the message.
     */
    public static ZokratesABI of(String jsonSchemaABI) throws ZokratesException {
        // parse input to ZokratesABI
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(jsonSchemaABI, ZokratesABI.class);
        } catch (JsonProcessingException e) {
            throw new ZokratesException(
                    String.format("Cannot parse ZokratesABI from jsonSchema. %s", e));
        }
    }

    public void setInputs(InpOut[] inputs) {
        this.inputs = inputs;
    }

    public void setOutputs(InpOut[] outputs) {
        this.outputs = outputs;
    }

    public InpOut[] getInputs() {
        return inputs;
    }

    public InpOut[] getOutputs() {
        return outputs;
    }

    /**
     * Every input, public or private, needs a non-null entry in data, and extra keys are ignored.
     * List.toString joins the rendered pieces as "[a, b]", so two inputs rendering a and b give
     * "[a, b]".
     */
    public String getJSONInput(Map<String, Object> data) throws ZokratesException {
        List<String> ret = new ArrayList<>();
        for (InpOut input : inputs) {
            Object value = data.get(input.name);
            if (value == null) {
                throw new ZokratesException(String.format("Missing data for key: %s", input.name));
            }

            ZokratesJavaType type = ZokratesJavaType.getType(input, value);
            ret.add(type.getJSONString());
        }

        return ret.toString();
    }

    public static class InpOut {
        private String name;

        /**
         * The ABI uses the key "public", which cannot be a Java field name, so the key is mapped
         * to this field explicitly.
         */
        @JsonProperty("public")
        private boolean isPublic;
        private String type;
        /**
         * Extra type details from the ABI; for array types, ZokratesProof reads the element count
         * from the "size" entry here.
         */
        private Map<String, Object> components;

        public String getName() {
            return name;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public String getType() {
            return type;
        }

        public Map<String, Object> getComponents() {
            return components;
        }
    }
}
