/*
 * Hash value type declared as an array of eight U32 values, built from raw bytes or from hex
 * strings read back from a proof. BLOCK_SIZE is the 512-bit block length that the padding class
 * uses to round message lengths up.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesHash extends ZokratesJavaType {

    public static final ZokratesType type = new ZokratesType(ZokratesTypeKeyword.U32, 8);
    protected final static int BLOCK_SIZE = 512;
    private final byte[] value;

    public ZokratesHash(byte[] data) throws ZokratesException {
        super(ZokratesHash.type, data);
        // Keeps the caller's array itself, so later changes to that array show through getValue.
        this.value = data;
    }

    public ZokratesHash(String[] hexEncodedStrings) throws ZokratesException {
        super(ZokratesHash.type,
                FunctionUtil.convertHexStringToByteArray(ZokratesHash.type.zokTypeKeyword.bits / 8, hexEncodedStrings));
        this.value =
                FunctionUtil.convertHexStringToByteArray(ZokratesHash.type.zokTypeKeyword.bits / 8, hexEncodedStrings);
    }

    public byte[] getValue() {
        return value;
    }
}
