package iaik.pdf.parameters;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.cms.CMSException;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Collects LTV data in two forms. Per-object entries are keyed by a SHA-1 digest string of a
 * signature, CRL, OCSP response or timestamp. Global sets are not bound to any signature.
 */
public class PadesLTVParameters {

    /**
     * The HashSets drop duplicates only as far as the element classes' equals and hashCode allow.
     */
    protected HashSet globalCertificates;
    protected HashSet globalCrls;
    protected HashSet globalOcspResponses;

    protected HashMap validationDataMap;

    public PadesLTVParameters() {
        globalCertificates = new HashSet();
        globalCrls = new HashSet();
        globalOcspResponses = new HashSet();
        validationDataMap = new HashMap();
    }

    /**
     * The sets and the map are new objects, but their elements are shared. Extending an existing
     * key on the clone changes the same CertificateValidationData that the original holds.
     */
    @Override
    public PadesLTVParameters clone() {
        PadesLTVParameters newParams = new PadesLTVParameters();
        newParams.globalCertificates = (HashSet) globalCertificates.clone();
        newParams.globalCrls = (HashSet) globalCrls.clone();
        newParams.globalOcspResponses = (HashSet) globalOcspResponses.clone();
        newParams.validationDataMap = (HashMap) validationDataMap.clone();
        return newParams;
    }

    /**
     * The key is the SHA-1 digest of the given bytes, rendered as a string with no separator
     * between bytes. Add and lookup must feed identical bytes to hit the same entry.
     */
    protected String toDigestKey(byte[] signature) throws PdfSignatureException {
        try {
            MessageDigest md;
            try {
                // Search for IAIK provider first
                md = MessageDigest.getInstance("SHA1", "IAIK");
            } catch (NoSuchProviderException ex) {
                // Search for a standard provider if IAIK is not available
                md = MessageDigest.getInstance("SHA1");
            }
            return Util.toString(md.digest(signature), "");
        } catch (NoSuchAlgorithmException ex) {
            // Only a missing algorithm reaches here. A missing provider is handled above by
            // falling back.
            throw new PdfSignatureException("Could not add validation data - SHA1 not supported");
        }
    }

    private void putValidationData(String key, Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        try {
            X509Certificate[] certChain = Util.convertCertificateChain(chain);

            // An existing entry is extended, so repeated adds for one key merge instead of
            // overwriting.
            if (validationDataMap.containsKey(key)) {
                // Data is already stored for key, extend it instead of overwriting
                CertificateValidationData cvd = (CertificateValidationData) validationDataMap.get(key);
                cvd.addCertificates(certChain);
                cvd.addCrls(crls);
                cvd.addOcspResponses(ocspResponses);
            } else {
                CertificateValidationData cvd = new CertificateValidationData(certChain, crls, ocspResponses);
                validationDataMap.put(key, cvd);
            }
        } catch (CertificateException ex) {
            throw new PdfSignatureException("Certificate could not be parsed.");
        }
    }

    /**
     * Adds validation data for given signature.
     *
     * @param signature Certificate value of the signature, can be null
     * @param chain Optional certificates that should be added, can be null
     * @param crls Optional CRLs that should be added, can be null
     * @param ocspResponses Optional OCSP responses that should be added, can be null
     * @throws PdfSignatureException If the validation data could not be added
     */
    public void addValidationData(byte[] signature, Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        // A null or empty value is ignored silently, and no entry is created.
        if (signature == null || signature.length == 0) {
            // No signature value (certificate value), nothing is stored
            return;
        }

        String key = toDigestKey(signature);
        putValidationData(key, chain, crls, ocspResponses);
    }

    /**
     * Adds given certificate chain, CRLs and OCSP responses for the given CRL.
     *
     * @param crl CRL used for adding of certificate chain, CRLs and OCSP responses, can be null
     * @param chain Optional certificates that should be added, can be null
     * @param crls Optional CRLs that should be added, can be null
     * @param ocspResponses Optional OCSP responses that should be added, can be null
     * @throws PdfSignatureException If the validation data could not be added
     */
    public void addValidationData(X509CRL crl, Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        if (crl == null) {
            // No CRL, nothing is stored
            return;
        }

        byte[] signature = crl.getSignature();
        // The CRL signature is wrapped as a DER OCTET STRING before digesting. Passing that same
        // encoding to the byte[] overload therefore yields the same key.
        byte[] encodedSignature = DerCoder.encode(new OCTET_STRING(signature));
        String key = toDigestKey(encodedSignature);
        putValidationData(key, chain, crls, ocspResponses);
    }

    /**
     * Adds given certificate chain, CRLs and OCSP responses for the given OCSP response.
     *
     * @param ocspResponse OCSP Response used for adding of certificate chain, CRLs and OCSP responses, can be null
     * @param chain Optional certificates that should be added, can be null
     * @param crls Optional CRLs that should be added, can be null
     * @param ocspResponses Optional OCSP responses that should be added, can be null
     * @throws PdfSignatureException If the validation data could not be added
     */
    public void addValidationData(OCSPResponse ocspResponse, Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        if (ocspResponse == null) {
            // No OCSP Response, nothing is stored
            return;
        }

        // The cast assumes a basic OCSP response. The signature is then wrapped as an OCTET
        // STRING, the same as for CRLs.
        BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
        byte[] signature = basicOCSPResponse.getSignature();
        byte[] encodedSignature = DerCoder.encode(new OCTET_STRING(signature));
        String key = toDigestKey(encodedSignature);
        putValidationData(key, chain, crls, ocspResponses);
    }

    /**
     * Adds given certificate chain, CRLs and OCSP responses for the given timestamp.
     *
     * @param timeStampToken Timestamp used for adding of certificate chain, CRLs and OCSP responses, can be null
     * @param chain Optional certificates that should be added, can be null
     * @param crls Optional CRLs that should be added, can be null
     * @param ocspResponses Optional OCSP responses that should be added, can be null
     * @throws PdfSignatureException If the validation data could not be added
     */
    public void addValidationData(TimeStampToken timeStampToken, Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        if (timeStampToken == null) {
            // No TSA, nothing is stored
            return;
        }

        try {
            // The key digests the whole encoded token, so a lookup must present the identical
            // encoding.
            String key = toDigestKey(timeStampToken.getEncoded());
            putValidationData(key, chain, crls, ocspResponses);
        } catch (CMSException e) {
            throw new PdfSignatureException("Could not add validation data - time stamp token could not be encoded");
        }
    }

    /**
     * Adds the given optional common certs, CRLs and OCSP responses to global lists.
     * This data is not bound to a specific signature.
     *
     * @param chain Optional global certificate chain, can be null
     * @param crls Optional global CRLs, can be null
     * @param ocspResponses Optional global OCSP responses, can be null
     * @throws PdfSignatureException If a certificate could not be parsed
     */
    public void addGlobalValidationData(Certificate[] chain, X509CRL[] crls, OCSPResponse[] ocspResponses) throws PdfSignatureException {
        try {
            if (chain != null && chain.length != 0) {
                X509Certificate[] certChain = Util.convertCertificateChain(chain);
                globalCertificates.addAll(Arrays.asList(certChain));
            }

            if (crls != null && crls.length != 0) {
                globalCrls.addAll(Arrays.asList(crls));
            }

            if (ocspResponses != null && ocspResponses.length != 0) {
                globalOcspResponses.addAll(Arrays.asList(ocspResponses));
            }
        } catch (CertificateException ex) {
            throw new PdfSignatureException("Certificate could not be parsed.");
        }
    }

    /**
     * Returns the certificates, CRLs and OCSP responses for given signature value, if there are any.
     *
     * @param signature Certificate value of the signature
     * @return The certificate validation data for given signature, but not the global LTV data
     * @throws PdfSignatureException If the lookup key could not be calculated
     */
    public CertificateValidationData getValidationData(byte[] signature) throws PdfSignatureException {
        // Null or empty input yields empty data, while an unknown key yields null from
        // findValidationData. Callers must handle both results.
        if (signature == null || signature.length == 0) {
            // No signature value (certificate value), return empty validation data
            return new CertificateValidationData(null,null,null);
        }

        String key = toDigestKey(signature);
        return findValidationData(key);
    }

    /**
     * Returns the certificate chain, CRLs and OCSP responses for the given CRL.
     *
     * @param crl CRL used for looking up data, can be null
     * @return The certificate validation data for given CRL, but not the global LTV data
     * @throws PdfSignatureException If the lookup key could not be calculated
     */
    public CertificateValidationData getValidationData(X509CRL crl) throws PdfSignatureException {
        if (crl == null) {
            // No CRL, return empty validation data
            return new CertificateValidationData(null,null,null);
        }

        // The key is made as addValidationData(X509CRL, ...) makes it.
        String key = toDigestKey(DerCoder.encode(new OCTET_STRING(crl.getSignature())));
        return findValidationData(key);
    }

    /**
     * Returns the certificate chain, CRLs and OCSP responses for the given OCSP response.
     *
     * @param ocspResponse OCSP Response used for looking up data, can be null
     * @return The certificate validation data for given OCSP Response, but not the global LTV data
     * @throws PdfSignatureException If the lookup key could not be calculated
     */
    public CertificateValidationData getValidationData(OCSPResponse ocspResponse) throws PdfSignatureException {
        if (ocspResponse == null) {
            // No OCSP Response, return empty validation data
            return new CertificateValidationData(null,null,null);
        }

        // The key is made as addValidationData(OCSPResponse, ...) makes it.
        BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
        String key = toDigestKey(DerCoder.encode(new OCTET_STRING(basicOCSPResponse.getSignature())));
        return findValidationData(key);
    }

    /**
     * Returns the certificate chain, CRLs and OCSP responses for the given timestamp.
     *
     * @param timeStampToken Timestamp used for looking up data, can be null
     * @return The certificate validation data for given time stamp token, but not the global LTV data
     * @throws PdfSignatureException If the lookup key could not be calculated
     */
    public CertificateValidationData getValidationData(TimeStampToken timeStampToken) throws PdfSignatureException {
        if (timeStampToken == null) {
            // No TSA, return empty validation data
            return new CertificateValidationData(null,null,null);
        }

        try {
            String key = toDigestKey(timeStampToken.getEncoded());
            return findValidationData(key);
        } catch (CMSException e) {
            throw new PdfSignatureException("Could not get validation data - time stamp token could not be encoded.");
        }
    }

    /**
     * Returns all validation data added to this PadesLTVParameters.
     *
     * @return Validation data for all signatures, but not the global LTV data
     */
    public Map getValidationData() {
        // This returns the live map rather than a copy, so changes to it alter this object.
        return validationDataMap;
    }

    /**
     * Returns the globally added certificates, revocation info and optional OCSP responses.
     *
     * @return Global LTV data for all signatures
     */
    public CertificateValidationData getGlobalValidationData() {
        // Each call builds fresh arrays. Element order follows HashSet iteration, not insertion
        // order.
        return new CertificateValidationData((X509Certificate[]) globalCertificates.toArray(new X509Certificate[0]),
                (X509CRL[]) globalCrls.toArray(new X509CRL[0]),(OCSPResponse[]) globalOcspResponses.toArray(new OCSPResponse[0]));
    }

    /**
     * The exact key is tried first, then its lower-case form. If neither is found, the result is
     * null.
     */
    private CertificateValidationData findValidationData(String key) {
        CertificateValidationData cvd = (CertificateValidationData) validationDataMap.get(key);
        if (cvd == null) {
            cvd = (CertificateValidationData) validationDataMap.get(key.toLowerCase());
        }
        return cvd;
    }
}
