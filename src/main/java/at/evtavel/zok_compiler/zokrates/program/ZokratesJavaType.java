/*
 * Base for Java values that map to a Zokrates type, built from a type and its raw bytes. At
 * construction the bytes are split into chunks the width of the type keyword. These chunks are
 * kept as unsigned numbers, which getString uses, and as hex strings, which getJSONString uses.
 * getHashString hashes the raw bytes instead. The static getType resolves an ABI input/output to a
 * keyword through getTypeKeyWord. It then picks the matching subclass and constructor from the
 * value's runtime class.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.util.FunctionUtil;
import at.evtavel.zok_compiler.zokrates.ZokratesABI;
import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public abstract class ZokratesJavaType extends Zokrates {
    /* Base class for Java values that are represented as Zokrates types */

    protected final ZokratesType type;
    /**
     * Raw bytes whose length must equal the type's total bit size divided by 8. Both converters
     * enforce this, so a mismatch fails construction.
     */
    protected final byte[] data;
    /**
     * One hex string per keyword-width chunk, in byte order.
     */
    protected final List<String> dataHexEncoded;
    /**
     * One unsigned number per keyword-width chunk, in the same order as dataHexEncoded.
     */
    protected final List<BigInteger> dataValues;

    /* All Data Types that are allowed in Zokrates */
    public enum Keyword {INTEGER, STRING, BOOL, HASH}

    /* Constructor of Zokrates Java Type */
    public ZokratesJavaType(final ZokratesType type, final byte[] data) throws ZokratesException {
        this.type = type;
        this.data = data;
        // Both lists are derived from the same bytes and type, so they always have the same chunk
        // boundaries.
        this.dataValues = convertByteArrToNumberList(data, type);
        this.dataHexEncoded = convertByteArrToHexStringList(data, type);
    }

    private static List<BigInteger> convertByteArrToNumberList(final byte[] array, final ZokratesType type)
            throws ZokratesException {
        if (array.length != type.getBitSize() / 8) {
            throw new ZokratesException("type bits do not match array length");
        }
        //Split the input into chunks
        List<BigInteger> ret = new ArrayList<>();
        // Chunk width is the element keyword's bits divided by 8. For example, an 8-element array
        // of a 32-bit keyword has 32 bytes and is split into 8 chunks of 4.
        int nChunkBytes = type.zokTypeKeyword.bits / 8;
        for (int startIndex = 0; startIndex < array.length; startIndex += nChunkBytes) {
            byte[] chunkArray = Arrays.copyOfRange(array, startIndex, startIndex + nChunkBytes);
            // Signum 1 reads each chunk as unsigned, so a leading 0xFF byte never makes a value
            // negative.
            ret.add(new BigInteger(1, chunkArray));
        }
        return ret;
    }

    private static List<String> convertByteArrToHexStringList(final byte[] array, final ZokratesType type)
            throws ZokratesException {
        if (array.length != type.getBitSize() / 8) {
            throw new ZokratesException("type bits do not match array length");
        }
        int nChunkBytes = type.zokTypeKeyword.bits / 8;

        List<String> ret = new ArrayList<>();
        // One buffer is reused for every chunk. It is converted to a string each time its last
        // slot is filled, before the next chunk overwrites it.
        byte[] chunk = new byte[nChunkBytes];
        for (int i = 0; i < array.length; i++) {
            chunk[i % nChunkBytes] = array[i];

            if (i % nChunkBytes == nChunkBytes - 1) {
                ret.add(FunctionUtil.convertByteArrToHexString(chunk));
            }
        }
        return ret;
    }

    public final String getHashString() throws ZokratesException {
        try {
            // SHA-256 over the full raw bytes, hex-encoded. A missing algorithm is rethrown as
            // ZokratesException.
            return FunctionUtil.convertByteArrToHexString(FunctionUtil.getSHA256Hash(this.data));
        } catch (NoSuchAlgorithmException e) {
            throw new ZokratesException(String.format("Cannot calculate hash. Ex: %s", e));
        }
    }

    public String getJSONString() {
        JSONArray array = new JSONArray(dataHexEncoded);
        return array.toString();
    }

    @Override
    public final String getString() throws ZokratesException {
        return this.dataValues.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so two subclasses holding identical type and
        // bytes are still unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ZokratesJavaType that = (ZokratesJavaType) o;
        return type.equals(that.type)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal objects hash alike.
        int result = Objects.hash(type);
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    public static ZokratesJavaType getType(final ZokratesABI.InpOut abi, final Object value) throws ZokratesException {
        // The ABI decides the subclass and the value's runtime class decides the constructor. A
        // String[] always means hex-encoded chunks.
        switch (ZokratesJavaType.getTypeKeyWord(abi)) {
            case INTEGER:
                // Only a boxed Integer is accepted here, so a Long value is rejected even though
                // the constructor takes a long.
                if (value instanceof Integer) {
                    return new ZokratesInteger(((Number) value).longValue());
                } else if (value instanceof String[]) {
                    return new ZokratesInteger((String[]) value);
                } else {
                    throw new ZokratesException("Invalid value type for Integer");
                }
            case STRING:
                if (value instanceof String) {
                    return new ZokratesString((String) value);
                } else if (value instanceof String[]) {
                    return new ZokratesString((String[]) value);
                } else {
                    throw new ZokratesException("Invalid value type for String");
                }
            case BOOL:
                if (value instanceof Boolean) {
                    return new ZokratesBool(((Boolean) value).booleanValue());
                } else if (value instanceof String[]) {
                    return new ZokratesBool((String[]) value);
                } else {
                    throw new ZokratesException("Invalid value type for String");
                }
            case HASH:
                if (value instanceof byte[]) {
                    return new ZokratesHash((byte[]) value);
                } else if (value instanceof String[]) {
                    return new ZokratesHash((String[]) value);
                } else {
                    throw new ZokratesException("Invalid value type for String");
                }

            default:
                throw new ZokratesException("Unexpected Type Keyword Error");
        }
    }

    public static Keyword getTypeKeyWord(final ZokratesABI.InpOut abi) throws ZokratesException {
        final String type = abi.getType();

        ZokratesType zokType;
        String compType = null;
        Integer size = null;
        // Array types take their element keyword and length from the "type" and "size" component
        // entries. Other types are parsed from the type name alone.
        if (type.equals("array")) {
            compType = (String) abi.getComponents().get("type");
            size = (Integer) abi.getComponents().get("size");
            zokType = new ZokratesType(ZokratesTypeKeyword.fromStr(compType), size);
        } else {
            zokType = new ZokratesType(ZokratesTypeKeyword.fromStr(abi.getType()));
        }

        // The resolved type is checked against each subclass's static type in turn. The first
        // match wins, and anything unmatched throws with the ABI type in the message.
        if (zokType.equals(ZokratesString.type)) {
            return Keyword.STRING;
        } else if (zokType.equals(ZokratesInteger.type)) {
            return Keyword.INTEGER;
        } else if (zokType.equals(ZokratesBool.type)) {
            return Keyword.BOOL;
        } else if (zokType.equals(ZokratesHash.type)) {
            return Keyword.HASH;
        } else if (type.equals("array")) {
            throw new ZokratesException(String.format("Unknown ZokratesType. array, %s, %d", compType, size));
        } else {
            throw new ZokratesException(String.format("Unknown ZokratesType. %s", type));
        }
    }
}
