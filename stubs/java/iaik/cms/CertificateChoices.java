// Stand-in for IAIK-CMS's iaik.cms.CertificateChoices, which no registry here serves: one entry
// of a SignedData's certificates, kept as it is encoded there.
package iaik.cms;

public class CertificateChoices {

    private final byte[] encoded;

    CertificateChoices(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
