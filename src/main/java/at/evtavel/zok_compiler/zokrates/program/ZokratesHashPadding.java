package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Padding placed after the data: a 1 bit, zero bits, then the data length, so that data plus
 * padding fills whole 512-bit blocks. It is typed as an array of u32 words.
 */
public class ZokratesHashPadding extends ZokratesJavaType {

    protected static final ZokratesTypeKeyword TYPE_KEYWORD = ZokratesHash.type.zokTypeKeyword;
    protected final int bits;

    public ZokratesHashPadding(int dataLengthBits) throws ZokratesException {
        // data length is expected to be a multiple of 32 bits
        super(new ZokratesType(ZokratesHashPadding.TYPE_KEYWORD,
                        calcPaddingLength(dataLengthBits) / ZokratesHashPadding.TYPE_KEYWORD.bits),
                getPadding(dataLengthBits));
        // Holds the padding length in bits, not the data length.
        this.bits = calcPaddingLength(dataLengthBits);
    }

    /**
     * Reserves 65 bits (the 1 bit plus a 64-bit length) and rounds up to a full block. Example:
     * 256 + 65 = 321 rounds to 512, giving 256 padding bits. For 448 data bits, 513 rounds to
     * 1024, giving 576.
     */
    private static int calcPaddingLength(int dataBits) {
        int paddingBits = 65; // 1 bit + 64 bit (data length + 0 padding)
        int bitSum = dataBits + paddingBits;
        bitSum = (int) Math.ceil((double) bitSum / ZokratesHash.BLOCK_SIZE) * ZokratesHash.BLOCK_SIZE;
        return bitSum - dataBits;
    }

    private static byte[] getPadding(int dataLengthBits) throws ZokratesException {
        // Byte-wise padding only lines up when the data ends on a 32-bit boundary.
        if (dataLengthBits % TYPE_KEYWORD.bits != 0) {
            throw new ZokratesException("data length must be a multiple of 32");
        }

        try {
            // calculate padding
            ByteArrayOutputStream padding = new ByteArrayOutputStream();

            // Reserves 5 bytes: one for the 0x80 marker and four for the length word below.
            // Example: 256 padding bits make 32 bytes, split as 1 + 27 + 4.
            int numberZeroBytes = calcPaddingLength(dataLengthBits) / 8 - 5;

            // write padding to output stream
            // a single 1 bit followed by zero bits
            padding.write(new byte[]{(byte) 0b10000000});
            // this writes numberZeroBytes * 8 zero bits
            byte[] zeros = new byte[numberZeroBytes];
            Arrays.fill(zeros, (byte) 0x00);
            padding.write(zeros);
            // this writes the data length as one word
            byte[] dataLengthByteArray = ZokratesInteger.getByteArray(dataLengthBits);
            padding.write(dataLengthByteArray);

            return padding.toByteArray();
        } catch (IOException e) {
            // should never appear, since operations are on fix length array
            throw new ZokratesException(String.format("Cannot get Padding. Ex: %s", e));
        }
    }
}
