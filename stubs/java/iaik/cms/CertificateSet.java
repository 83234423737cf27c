// Stand-in for IAIK-CMS's iaik.cms.CertificateSet, which no registry here serves.
package iaik.cms;

import java.util.List;

/**
 * The certificates of a SignedData.
 */
public class CertificateSet {

    private final List<CertificateChoices> certificateChoices;

    CertificateSet(List<CertificateChoices> certificateChoices) {
        this.certificateChoices = certificateChoices;
    }

    public CertificateChoices[] getCertificateChoices() {
        return certificateChoices.toArray(new CertificateChoices[0]);
    }
}
