/*
 * Builds a typed view of a proof by pairing the proof JSON's flat list of hex input strings with
 * the ABI. init must run once before any getter is called. It parses both documents, then walks
 * the public ABI inputs and then all outputs, cutting consecutive runs from the hex list: one
 * string per scalar, or "size" strings per array. Each run becomes a ZokratesJavaType, and private
 * inputs take no slots. The getters return the live collections.
 */
package at.evtavel.zok_compiler.zokrates;

import at.evtavel.zok_compiler.zokrates.program.ZokratesJavaType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZokratesProof {

    private Map<String, Object> proof;

    /**
     * Jackson target for the proof file, of which only the "proof" object and the "inputs" string
     * array are read.
     */
    private static class ZokratesProofData {
        private Map<String, Object> proof;
        private String[] inputs;

        public ZokratesProofData() {

        }

        public Map<String, Object> getProof() {
            return proof;
        }

        public String[] getInputs() {
            return inputs;
        }
    }

    /**
     * LinkedHashMap keeps the public inputs in ABI order, keyed by input name.
     */
    private final Map<String, ZokratesJavaType> inputs = new LinkedHashMap<>();
    private final List<ZokratesJavaType> outputs = new ArrayList<>();

    /**
     * Set only at the very end of init, so the getters also reject access after an init that
     * threw.
     */
    private boolean init = false;

    public void init(String proofJsonStr, String abiJsonSchemaStr) throws ZokratesException {
        if (init) {
            throw new ZokratesException("Cannot init ZokratesProof twice");
        }

        try {
            ObjectMapper mapper = new ObjectMapper();

            ZokratesABI abi = ZokratesABI.of(abiJsonSchemaStr);
            ZokratesProofData proofData = mapper.readValue(proofJsonStr, ZokratesProofData.class);

            this.proof = proofData.proof;

            // A running cursor into proofData.inputs that both loops share, so outputs start right
            // after the last public input. Example: public scalar a, then a public array of size
            // 3, then one output. The scalar takes index 0, the array takes 1 to 3, and the output
            // takes 4.
            int proofInputIndex = 0;
            for (ZokratesABI.InpOut input : abi.getInputs()) {
                if (input.isPublic()) {
                    int hexStringsSize = getHexStringSize(input);
                    int proofInputIndexNext = proofInputIndex + hexStringsSize;
                    // If the slice runs past the end, copyOfRange pads it with nulls. Only a start
                    // index beyond the array length throws ArrayIndexOutOfBoundsException, which
                    // the catch below turns into ZokratesException.
                    String[] inputHexStrings = Arrays.copyOfRange(proofData.inputs,
                            proofInputIndex, proofInputIndexNext);

                    // A repeated public input name is rejected, because the map holds one value
                    // per name.
                    if (inputs.containsKey(input.getName())) {
                        throw new ZokratesException("Name not unique");
                    }

                    inputs.put(input.getName(), ZokratesJavaType.getType(input, inputHexStrings));
                    proofInputIndex = proofInputIndexNext;
                }
            }

            for (ZokratesABI.InpOut output : abi.getOutputs()) {
                int hexStringsSize = getHexStringSize(output);
                int proofInputIndexNext = proofInputIndex + hexStringsSize;
                String[] inputHexStrings = Arrays.copyOfRange(proofData.inputs,
                        proofInputIndex, proofInputIndexNext);

                outputs.add(ZokratesJavaType.getType(output, inputHexStrings));
                proofInputIndex = proofInputIndexNext;
            }
        } catch (JsonProcessingException | ArrayIndexOutOfBoundsException e) {
            throw new ZokratesException(String.format("ZokratesProof initialization error. %s", e));
        }

        this.init = true;
    }

    /**
     * Counts the hex strings a descriptor takes: the "size" component for arrays, otherwise 1. The
     * cast unboxes the map value, so a missing size throws NullPointerException.
     */
    private static int getHexStringSize(ZokratesABI.InpOut inpOut) {
        if (inpOut.getType().equals("array")) {
            return (int) inpOut.getComponents().get("size");
        } else {
            return 1;
        }
    }

    public Map<String, Object> getProof() throws ZokratesException {
        if (!init) {
            throw new ZokratesException("Cannot access proof if init not called");
        }

        return proof;
    }

    public Map<String, ZokratesJavaType> getInputs() throws ZokratesException {
        if (!init) {
            throw new ZokratesException("Cannot access inputs if init not called");
        }

        return inputs;
    }

    public List<ZokratesJavaType> getOutputs() throws ZokratesException {
        if (!init) {
            throw new ZokratesException("Cannot access outputs if init not called");
        }

        return outputs;
    }
}
