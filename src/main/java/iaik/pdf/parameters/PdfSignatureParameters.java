package iaik.pdf.parameters;

import iaik.asn1.structures.AlgorithmID;
import iaik.pdf.signature.Constants;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;

/**
 * Parameters of a PDF signature: its /SubFilter, digest algorithm, reason and location, and the
 * revocation data and time-stamp to add.
 */
public class PdfSignatureParameters extends CMSSignatureParameters {

    private Constants.SubFilter subFilter;
    private AlgorithmID digestAlgorithm = AlgorithmID.sha256;
    private String signatureReason;
    private String signatureLocation;
    private String ocspUrl;
    private CRL[] crls = new CRL[0];
    private String tsaUrl;
    private String tsaUsername;
    private String tsaPw;

    protected void setSubFilter(Constants.SubFilter subFilter) {
        this.subFilter = subFilter;
    }

    public Constants.SubFilter getSubFilter() {
        return subFilter;
    }

    /**
     * @param name a digest name such as "SHA-256" or "SHA1"
     */
    public void setDigestAlgorithm(String name) throws NoSuchAlgorithmException {
        AlgorithmID algorithm = AlgorithmID.getAlgorithmID(name);
        if (algorithm == null) {
            throw new NoSuchAlgorithmException("Unknown digest algorithm " + name);
        }
        this.digestAlgorithm = algorithm;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setSignatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }

    /**
     * The OCSP responder asked for the signer's status, or null for none.
     */
    public void setOcspUrl(String ocspUrl) {
        this.ocspUrl = ocspUrl;
    }

    public String getOcspUrl() {
        return ocspUrl;
    }

    public void setCrls(CRL[] crls) {
        this.crls = crls.clone();
    }

    public CRL[] getCrls() {
        return crls.clone();
    }

    /**
     * The time-stamp authority that stamps the signature value; user and password may be null.
     */
    public void setTsaDetails(String tsaUrl, String tsaUsername, String tsaPw) {
        this.tsaUrl = tsaUrl;
        this.tsaUsername = tsaUsername;
        this.tsaPw = tsaPw;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public String getTsaUsername() {
        return tsaUsername;
    }

    public String getTsaPw() {
        return tsaPw;
    }
}
