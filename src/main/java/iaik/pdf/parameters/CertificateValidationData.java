/*
 * Gathers the certificates, CRLs and OCSP responses that validate one item into three lists that
 * only grow. The constructor and the add methods append each non-null array in order, keeping
 * duplicates, and the getters return new arrays.
 */
package iaik.pdf.parameters;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The certificates, CRLs and OCSP responses that validate one signature, CRL, OCSP response or
 * time-stamp; added data is appended.
 */
public class CertificateValidationData {

    /**
     * There is no removal; each list keeps every entry ever added, in insertion order.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();
    private final List<X509CRL> crls = new ArrayList<>();
    private final List<OCSPResponse> ocspResponses = new ArrayList<>();

    /**
     * Each argument may be null.
     */
    public CertificateValidationData(X509Certificate[] certificates, X509CRL[] crls, OCSPResponse[] ocspResponses) {
        // The constructor reuses the add methods, so a null argument is skipped there as well.
        addCertificates(certificates);
        addCrls(crls);
        addOcspResponses(ocspResponses);
    }

    public void addCertificates(X509Certificate[] certificates) {
        if (certificates != null) {
            this.certificates.addAll(Arrays.asList(certificates));
        }
    }

    public void addCrls(X509CRL[] crls) {
        if (crls != null) {
            this.crls.addAll(Arrays.asList(crls));
        }
    }

    public void addOcspResponses(OCSPResponse[] ocspResponses) {
        if (ocspResponses != null) {
            this.ocspResponses.addAll(Arrays.asList(ocspResponses));
        }
    }

    public X509Certificate[] getCertificates() {
        // A new array on each call, so changing it leaves the list alone; the certificate objects
        // themselves are shared.
        return certificates.toArray(new X509Certificate[0]);
    }

    public X509CRL[] getCrls() {
        return crls.toArray(new X509CRL[0]);
    }

    public OCSPResponse[] getOcspResponses() {
        return ocspResponses.toArray(new OCSPResponse[0]);
    }
}
