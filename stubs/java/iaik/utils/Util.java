// Stand-in for IAIK-JCE's iaik.utils.Util, which no registry here serves.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.util.encoders.Hex;

public class Util {

    public static X509Certificate convertCertificate(Certificate certificate) throws CertificateException {
        if (certificate == null || certificate instanceof X509Certificate) {
            return (X509Certificate) certificate;
        }
        return new X509Certificate(certificate.getEncoded());
    }

    /**
     * Null for a null chain.
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
        if (chain == null) {
            return null;
        }
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            result[i] = convertCertificate(chain[i]);
        }
        return result;
    }

    /**
     * Upper-case hex, the bytes joined by the separator.
     */
    public static String toString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i > 0 && separator != null ? separator : "").append(Hex.toHexString(bytes, i, 1).toUpperCase());
        }
        return sb.toString();
    }

    public static String toString(byte[] bytes, int offset, int length) {
        return Hex.toHexString(bytes, offset, length).toUpperCase();
    }
}
