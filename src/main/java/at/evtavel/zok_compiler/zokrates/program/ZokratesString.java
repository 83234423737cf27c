/*
 * Holds a string as a fixed-width ZoKrates field[4] value, passing its bytes to the
 * ZokratesJavaType superclass and keeping the text for getValue. The bytes come either from UTF-8
 * text zero-padded at the back or from hex-encoded chunks, which are decoded a second time to
 * rebuild the text.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ZokratesString extends ZokratesJavaType {

    public static final ZokratesType type = new ZokratesType(ZokratesTypeKeyword.FIELD, 4);

    private static final int OUTPUT_BITS = type.getBitSize();
    /**
     * Maximum encoded length in bytes: the type's bit size divided by 8.
     */
    private static final int OUTPUT_BYTES = OUTPUT_BITS / 8;
    public static final boolean BACK_PADDING = true;

    private final String value;

    public ZokratesString(String value) throws ZokratesException {
        super(ZokratesString.type, getByteArray(value));
        this.value = value;
    }

    public ZokratesString(String[] hexEncodedStrings) throws ZokratesException {
        super(ZokratesString.type, FunctionUtil.convertHexStringToByteArray(ZokratesString.type.zokTypeKeyword.bits/8 , hexEncodedStrings));
        this.value = new String(FunctionUtil.convertHexStringToByteArray(ZokratesString.type.zokTypeKeyword.bits/8 , hexEncodedStrings), StandardCharsets.UTF_8);
    }

    public String getValue(){
        return value;
    }

    /**
     * For "ab" the result is the bytes of 'a' and 'b' followed by zeros up to OUTPUT_BYTES; a
     * string whose UTF-8 bytes exceed OUTPUT_BYTES throws.
     */
    public static byte[] getByteArray(String value) throws ZokratesException {
        byte[] byteInputStr = value.getBytes(StandardCharsets.UTF_8);
        // the limit applies to the encoded bytes, not the characters
        if(byteInputStr.length > OUTPUT_BYTES) throw new ZokratesException(String.format("String too long: '%s' maxlength: '%d", value, OUTPUT_BYTES));
        byte[] paddedByteArray = new byte[OUTPUT_BYTES];
        Arrays.fill(paddedByteArray, (byte)0);

        // zero bytes are appended behind the string
        System.arraycopy(byteInputStr, 0, paddedByteArray, 0, byteInputStr.length);

        return paddedByteArray;
    }
}
