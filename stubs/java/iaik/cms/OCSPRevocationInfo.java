// Stand-in for IAIK-CMS's iaik.cms.OCSPRevocationInfo, which no registry here serves: an OCSP
// response as other revocation information (1.3.6.1.5.5.7.16.2).
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;

public class OCSPRevocationInfo {

    private final OtherRevocationInfoFormat format;

    public OCSPRevocationInfo(OCSPResponse response) throws CodingException {
        try {
            format = new OtherRevocationInfoFormat(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(response.getEncoded()));
        } catch (IOException e) {
            throw new CodingException("Invalid OCSP response: " + e.getMessage());
        }
    }

    OtherRevocationInfoFormat toBC() {
        return format;
    }
}
