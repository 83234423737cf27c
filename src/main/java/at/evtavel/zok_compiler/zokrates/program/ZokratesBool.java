/*
 * Boolean value type for the program model, built either from a Java boolean or from hex strings
 * read back from a proof. Both paths hand a byte array to the shared base class. The base class
 * supplies the hex encoding that getJSONString wraps in quotes.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

public class ZokratesBool extends ZokratesJavaType {

    public static final ZokratesType type = new ZokratesType(ZokratesTypeKeyword.BOOL);
    private final boolean value;

    public ZokratesBool(boolean value) throws ZokratesException {
        super(ZokratesBool.type, ZokratesBool.getByteArray(value));
        this.value = value;
    }

    public ZokratesBool(String[] hexEncodedStrings) throws ZokratesException {
        super(ZokratesBool.type,
                FunctionUtil.convertHexStringToByteArray(ZokratesBool.type.zokTypeKeyword.bits / 8, hexEncodedStrings));
        // The hex strings are converted a second time to derive the boolean, because the first
        // result went straight to super before any local could hold it.
        this.value = fromByteArray(FunctionUtil.convertHexStringToByteArray(ZokratesBool.type.zokTypeKeyword.bits / 8,
                hexEncodedStrings));
    }

    public static boolean fromByteArray(byte[] data) {
        // Only a first byte equal to 1 means true; any other value is false.
        return data[0] == 1;
    }

    @Override
    public String getJSONString() {
        return String.format("\"%s\"", dataHexEncoded.get(0));
    }

    public boolean getValue() {
        return value;
    }

    public static byte[] getByteArray(boolean value) {
        if (value) {
            return new byte[]{1};
        } else {
            return new byte[]{0};
        }
    }
}
