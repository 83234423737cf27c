/*
 * Wraps a non-negative long as the Java side of the class's static Zokrates type, U32. The long
 * constructor range-checks the value and stores big-endian bytes. The hex-string constructor
 * parses bytes and rebuilds the long with fromByteArray. The parent class derives the chunk values
 * and hex strings from those bytes.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.util.Arrays;

public class ZokratesInteger extends ZokratesJavaType {
    /**
     * Shared by every instance; ZokratesJavaType.getTypeKeyWord compares ABI types against it to
     * choose INTEGER.
     */
    public static final ZokratesType type = new ZokratesType(ZokratesTypeKeyword.U32);

    private final static int OUTPUT_BITS = type.getBitSize();
    private final static int OUTPUT_BYTES = OUTPUT_BITS / 8;

    private final long value;

    public ZokratesInteger(final long value) throws ZokratesException {
        super(type, getByteArray(value));

        if (value < 0) {
            throw new ZokratesException("ZokratesInteger does not support negative values");
        }

        // The maximum comes from the keyword's bit count, so a 32-bit keyword allows at most (1L
        // << 32) - 1 = 4294967295.
        long maximumValue = (1L << type.zokTypeKeyword.bits) - 1L;

        if (value > maximumValue) {
            throw new ZokratesException(
                    String.format("ZokratesInteger value too large. Maximum: %d", maximumValue)
            );
        }

        this.value = value;
    }

    public ZokratesInteger(final String[] hexEncodedStrings) throws ZokratesException {
        super(type, FunctionUtil.convertHexStringToByteArray(type.zokTypeKeyword.bits / 8,
                hexEncodedStrings));
        this.value = fromByteArray(FunctionUtil.convertHexStringToByteArray(type.zokTypeKeyword
                .bits / 8, hexEncodedStrings));
    }

    @Override
    public String getJSONString() {
        // Emits only the first hex chunk, quoted, rather than the JSON array the parent would
        // produce.
        return String.format("\"%s\"", this.dataHexEncoded.get(0));
    }

    public long getValue() {
        return this.value;
    }

    // Big-endian byte representation of the value, OUTPUT_BYTES long
    public static byte[] getByteArray(final long value) {
        byte[] byteArray = new byte[OUTPUT_BYTES];

        // Initialize with all 0s
        Arrays.fill(byteArray, (byte) 0);

        // Fill int value to byte array
        for (int i = 0; i < OUTPUT_BYTES; i++) {
            // Byte i from the end receives bits i*8 and up, truncated to 8 bits. For example, 258
            // in four bytes becomes {0, 0, 1, 2}.
            byteArray[byteArray.length - (i + 1)] = (byte) (value >> (i * 8));
        }

        return byteArray;
    }

    public static long fromByteArray(final byte[] data) throws ZokratesException {
        // The length must match exactly, because the loop below assumes a fixed width.
        if (data.length != OUTPUT_BYTES) {
            throw new ZokratesException("ZokratesInteger needs " + OUTPUT_BYTES + " bytes");
        }
        long value = 0;
        for (byte b : data) {
            // Masking with 0xff stops sign extension, so byte 0xFF adds 255 rather than -1.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
