// Stand-in for IAIK-CMS's iaik.cms.SignedDataStream, which no registry here serves: as far as
// signing needs it, the certificates of the SignedData being made.
package iaik.cms;

import iaik.x509.X509Certificate;

public class SignedDataStream {

    private final X509Certificate[] certificates;

    public SignedDataStream(X509Certificate[] certificates) {
        this.certificates = certificates.clone();
    }

    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }
}
