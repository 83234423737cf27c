// Stand-in for IAIK-CMS's iaik.cms.RevocationInfoChoice, which no registry here serves: a CRL or
// other revocation information of a SignedData, kept as it is encoded there.
package iaik.cms;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.CertificateList;

public class RevocationInfoChoice {

    private final byte[] encoded;

    /**
     * Other revocation information, tagged [1].
     */
    public RevocationInfoChoice(OCSPRevocationInfo info) {
        this(new DERTaggedObject(false, 1, info.toBC()));
    }

    /**
     * A CRL.
     */
    public RevocationInfoChoice(byte[] encodedCrl) throws CMSParsingException {
        try {
            CertificateList.getInstance(ASN1Primitive.fromByteArray(encodedCrl));
        } catch (IOException | IllegalArgumentException e) {
            throw new CMSParsingException("Not a CRL: " + e.getMessage());
        }
        this.encoded = encodedCrl.clone();
    }

    RevocationInfoChoice(ASN1Encodable choice) {
        try {
            this.encoded = choice.toASN1Primitive().getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
