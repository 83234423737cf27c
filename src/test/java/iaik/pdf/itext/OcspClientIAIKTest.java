/*
 * Checks OcspClientIAIK.getEncoded against a local OcspResponder that treats one serial as
 * revoked. status() issues a leaf whose AIA names the responder and asks the client for an encoded
 * basic response. It checks that the response holds exactly one answer, for that issuer and
 * serial, and returns it. The tests compare good and revoked answers and expect null when the
 * responder URL or the issuer is missing.
 */
package iaik.pdf.itext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import iaik.pdf.TestPki;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import servers.OcspResponder;

class OcspClientIAIKTest {

    /**
     * The single response for a leaf whose AIA names a responder that revokes revokedSerial.
     */
    static SingleResp status(BigInteger serial, BigInteger revokedSerial) throws Exception {
        TestPki pki = new TestPki();
        // Port 0 with a single revoked serial. Stopped in finally, since each status() call starts
        // its own responder.
        HttpServer responder = OcspResponder.start(pki.caKeys.getPrivate(), pki.ca, 0, Set.of(revokedSerial));
        try {
            String url = "http://127.0.0.1:" + responder.getAddress().getPort() + "/";
            X509Certificate leaf = pki.issue("CN=Leaf", TestPki.keyPair(), serial, url, false, null);
            // No URL is passed, so the client must find the responder in the leaf's AIA.
            BasicOCSPResp response = new BasicOCSPResp(BasicOCSPResponse.getInstance(new OcspClientIAIK().getEncoded(leaf, pki.ca, null)));
            assertEquals(1, response.getResponses().length);
            SingleResp single = response.getResponses()[0];
            // matchesIssuer recomputes the issuer name and key hashes from the CA certificate and
            // compares them with the certificate ID.
            assertTrue(single.getCertID().matchesIssuer(new JcaX509CertificateHolder(pki.ca), new JcaDigestCalculatorProviderBuilder().build()));
            assertEquals(serial, single.getCertID().getSerialNumber());
            return single;
        } finally {
            responder.stop(0);
        }
    }

    @Test
    void fetchesStatusFromTheResponderInTheCertificate() throws Exception {
        // Serial 7 is not in the revoked set {8}, so it is GOOD; serial 8 is in it, so the answer
        // is a RevokedStatus.
        assertEquals(CertificateStatus.GOOD, status(BigInteger.valueOf(7), BigInteger.valueOf(8)).getCertStatus());
        assertTrue(status(BigInteger.valueOf(8), BigInteger.valueOf(8)).getCertStatus() instanceof RevokedStatus);
    }

    @Test
    void givesNullWithoutResponderOrIssuer() throws Exception {
        TestPki pki = new TestPki();
        X509Certificate leaf = pki.issue("CN=Leaf", TestPki.keyPair(), BigInteger.TEN, null, false, null);
        // This leaf has no AIA and no URL is given, so there is no responder to ask.
        assertNull(new OcspClientIAIK().getEncoded(leaf, pki.ca, null));
        // Even with an explicit URL, a missing issuer certificate must give null.
        assertNull(new OcspClientIAIK().getEncoded(leaf, null, "http://127.0.0.1:1/"));
    }
}
