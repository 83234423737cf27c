/*
 * Finds a certificate's OCSP responder and queries it. getOcspUrl reads the authority information
 * access extension. createOcspResponse builds a request for one certificate, POSTs it over HTTP
 * and parses the reply with IAIK's OCSPResponse. The URL returned by the first method fits as the
 * url argument of the second.
 */
package iaik.pdf.cmscades;

import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks an OCSP responder (RFC 6960 over HTTP) for the status of a certificate.
 */
public class OcspResponseUtil {

    /**
     * The first OCSP responder named in the certificate's authority information access, or null.
     */
    public static String getOcspUrl(X509Certificate cert) throws CertificateEncodingException {
        // Bouncy Castle parses the extension from the certificate's encoding; the result is null
        // when the extension is absent.
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(
                new JcaX509CertificateHolder(cert).getExtensions());
        if (aia == null) {
            return null;
        }
        for (AccessDescription description : aia.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            // Entries with other access methods, and OCSP locations not given as a URI, are
            // skipped. The first match wins.
            if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return location.getName().toString();
            }
        }
        return null;
    }

    /**
     * Posts a request for the target, issued by issuer, to the responder at url; null when it
     * gives no successful response.
     */
    public static OCSPResponse createOcspResponse(X509Certificate target, X509Certificate issuer, String url)
            throws IOException, CertificateEncodingException, OCSPException, OperatorCreationException {
        // Under RFC 6960, the CertID holds SHA-1 hashes of the issuer's name and public key plus
        // the target's serial number. The responder matches the certificate on these values.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(issuer.getEncoded()), target.getSerialNumber());
        // No signer and no extensions are set, so the request is unsigned and carries no nonce.
        byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // These are the media types of the RFC 6960 HTTP profile for a DER request and response.
        connection.setRequestProperty("Content-Type", "application/ocsp-request");
        connection.setRequestProperty("Accept", "application/ocsp-response");
        // Closing the stream completes the request body before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        // A non-200 HTTP status yields null, the same as an unsuccessful OCSP status; the body is
        // not read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            OCSPResponse response = new OCSPResponse(in.readAllBytes());
            // Responder statuses such as malformedRequest or tryLater also give null. The
            // certificate's own good or revoked status is not examined here.
            return response.getResponseStatus() == OCSPResp.SUCCESSFUL ? response : null;
        }
    }
}
