// Stand-in for IAIK-CMS's iaik.cms.CertificateChoices, which no registry here serves: one entry
// of a SignedData's certificates, kept as it is encoded there.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

public class CertificateChoices {

    private final byte[] encoded;

    CertificateChoices(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public ASN1Object toASN1Object() throws CodingException {
        return DerCoder.decode(encoded);
    }
}
