// Stand-in for IAIK-JCE's iaik.utils.CryptoUtils, which no registry here serves.
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {

    public static boolean equalsBlock(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
