// Stand-in for java-multibase (io.ipfs.multibase.Multibase), which no registry here serves:
// the base58btc ("z") form that the project's keys use.
package io.ipfs.multibase;

import java.math.BigInteger;

public class Multibase {

    private static final String BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    public enum Base {
        Base58BTC
    }

    /**
     * "z" and the base58btc digits; each leading zero byte becomes a "1".
     */
    public static String encode(Base base, byte[] data) {
        StringBuilder digits = new StringBuilder();
        BigInteger value = new BigInteger(1, data);
        BigInteger radix = BigInteger.valueOf(58);
        while (value.signum() > 0) {
            BigInteger[] division = value.divideAndRemainder(radix);
            digits.append(BASE58_ALPHABET.charAt(division[1].intValue()));
            value = division[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            digits.append('1');
        }
        return "z" + digits.reverse();
    }

    /**
     * Decodes a multibase string; its first character names the base, and only "z" (base58btc)
     * is known here.
     */
    public static byte[] decode(String data) {
        if (data.isEmpty() || data.charAt(0) != 'z') {
            throw new IllegalArgumentException("Unsupported multibase: " + data);
        }
        String base58 = data.substring(1);
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < base58.length() && base58.charAt(zeros) == '1') {
            zeros++;
        }
        for (char c : base58.toCharArray()) {
            int digit = BASE58_ALPHABET.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid base58 character: " + c);
            }
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.signum() == 0 ? new byte[0] : value.toByteArray();
        int sign = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        byte[] result = new byte[zeros + bytes.length - sign];
        System.arraycopy(bytes, sign, result, zeros, bytes.length - sign);
        return result;
    }
}
