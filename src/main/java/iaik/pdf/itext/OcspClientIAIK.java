package iaik.pdf.itext;

import com.itextpdf.text.log.Level;
import com.itextpdf.text.log.Logger;
import com.itextpdf.text.log.LoggerFactory;
import com.itextpdf.text.pdf.security.OcspClient;

import iaik.pdf.cmscades.OcspResponseUtil;
import iaik.utils.Util;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.security.cert.X509Certificate;

/**
 * An iText OcspClient backed by IAIK OCSP code. It returns the encoded basic response, not the
 * outer OCSPResponse wrapper.
 */
public class OcspClientIAIK implements OcspClient {

    private static final Logger logger = LoggerFactory.getLogger(OcspClientIAIK.class);

    /**
     * Gets an OCSP response for the given certificate.
     * @param certificate the certificate to check
     * @param issuerCertificate the parent certificate
     * @param url to get the verification
     * @return the OCSP response that was generated or null if the ocsp responder was not reachable
     */
    public byte[] getEncoded(X509Certificate certificate, X509Certificate issuerCertificate, String url) {
        try {
            if (certificate == null) {
                return null;
            } else if (issuerCertificate == null) {
                return null;
            }

            // With no explicit URL, the responder URL is taken from the certificate itself. If
            // neither source gives one, no request is made.
            if (url == null) {
                url = OcspResponseUtil.getOcspUrl(Util.convertCertificate(certificate));
            }

            if (url == null) {
                return null;
            }

            OCSPResponse response = OcspResponseUtil.createOcspResponse(Util.convertCertificate(certificate), Util.convertCertificate(issuerCertificate), url);
            if (response == null) {
                return null;
            }

            // The cast assumes a basic OCSP response. Any other type ends in the catch below and
            // yields null.
            BasicOCSPResponse basicResponse = (BasicOCSPResponse) response.getResponse();
            return basicResponse.getEncoded();

        } catch (Exception ex) {
            if (logger.isLogging(Level.ERROR)) {
                logger.error("OcspClientIAIK", ex);
            }
        }
        return null;
    }

}
