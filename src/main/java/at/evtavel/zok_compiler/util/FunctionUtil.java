/*
 * Static helpers for MD5 and SHA-256 digests, for converting between byte arrays and 0x-prefixed
 * hex strings, and for UTF-8 file reads and writes. No method keeps state between calls.
 */
package at.evtavel.zok_compiler.util;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FunctionUtil {

    /**
     * Each call gets a new MessageDigest, so concurrent callers share nothing.
     */
    public static byte[] getMD5Hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    public static byte[] getSHA256Hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * "0x" and two lowercase hex digits per byte, in array order.
     */
    public static String convertByteArrToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : bytes) {
            // A negative byte is formatted from its unsigned value, so {0x0a, -1} gives "0x0aff".
            // An empty array gives "0x".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Reads each string ("0x" optional) as a big-endian number and concatenates its lowest
     * bytesPerString bytes, zero-padded on the left.
     */
    public static byte[] convertHexStringToByteArray(int bytesPerString, String[] hexStrings) throws ZokratesException {
        byte[] result = new byte[bytesPerString * hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            if (hexStrings[i] == null) {
                throw new ZokratesException("Missing hex value at index " + i);
            }
            String hex = hexStrings[i].startsWith("0x") ? hexStrings[i].substring(2) : hexStrings[i];
            byte[] value;
            try {
                // An empty string after the prefix fails here too. toByteArray may add a leading
                // sign byte, so "ff" gives {0x00, 0xff}.
                value = new BigInteger(hex, 16).toByteArray();
            } catch (NumberFormatException e) {
                throw new ZokratesException("Invalid hex value: " + hexStrings[i]);
            }
            int n = Math.min(bytesPerString, value.length);
            // Right-aligns the low n bytes in slot i. With bytesPerString 2 and "0x1", value is
            // {0x01} and n is 1, so the byte lands at offset 1, giving {0x00, 0x01}. For "ff" with
            // width 1, the sign byte is dropped.
            System.arraycopy(value, value.length - n, result, (i + 1) * bytesPerString - n, n);
        }
        return result;
    }

    /**
     * Writes UTF-8 text, creating missing parent folders.
     */
    public static void writeToFile(Path p, String content) throws IOException {
        // The absolute path has a null parent only at a root. createDirectories also succeeds when
        // the folders already exist.
        if (p.toAbsolutePath().getParent() != null) {
            Files.createDirectories(p.toAbsolutePath().getParent());
        }
        // Any existing content of the file is replaced.
        Files.writeString(p, content, StandardCharsets.UTF_8);
    }

    public static String readFromFile(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }
}
