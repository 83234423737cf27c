// Stand-in for IAIK-JCE's iaik.asn1.DerCoder, which no registry here serves.
package iaik.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {

    public static byte[] encode(ASN1Object object) {
        try {
            return object.toBC().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ASN1Object decode(byte[] encoded) throws CodingException {
        try {
            // Decoded values get only the few classes ASN1Object.fromBC maps, unlike IAIK-JCE's
            // richer set.
            return ASN1Object.fromBC(ASN1Primitive.fromByteArray(encoded));
        } catch (IOException | IllegalArgumentException e) {
            throw new CodingException("Invalid DER: " + e.getMessage());
        }
    }
}
