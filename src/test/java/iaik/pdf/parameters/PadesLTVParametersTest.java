/*
 * Tests that PadesLTVParameters files validation data under what it validates (signature bytes, a
 * CRL, an OCSP response or a time-stamp token), merging repeated additions for one key, and that
 * global data drops duplicates. The first test runs a local time-stamp authority only long enough
 * to fetch a real token.
 */
package iaik.pdf.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import iaik.pdf.TestPki;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import servers.TimeStampAuthority;

class PadesLTVParametersTest {

    final TestPki pki = new TestPki();
    final X509Certificate signer = pki.issue("CN=Signer", TestPki.keyPair(), BigInteger.TWO, null, false, null);
    final X509CRL crl = new X509CRL(pki.crl(BigInteger.TEN));
    final OCSPResponse ocsp = new OCSPResponse(pki.ocsp(signer));

    /**
     * Declared only because the field initializers throw checked exceptions, which Java then
     * requires every constructor to declare.
     */
    PadesLTVParametersTest() throws Exception {
    }

    @Test
    void findsValidationDataByWhatItValidates() throws Exception {
        KeyPair tsaKeys = TestPki.keyPair();
        HttpServer tsa = TimeStampAuthority.start(tsaKeys.getPrivate(), pki.tsa(tsaKeys), 0);
        TimeStampToken token;
        try {
            // The imprint is 32 zero bytes, the length of a SHA-256 digest, and the URL uses the
            // port the server actually bound, read back through getAddress.
            token = TimeStampTokenUtil.getTimeStampToken(new byte[32], "SHA-256", "http://127.0.0.1:" + tsa.getAddress().getPort() + "/", null, null);
        } finally {
            // Stopping in finally shuts the server down even if fetching the token fails; a delay
            // of 0 does not wait for open exchanges to finish.
            tsa.stop(0);
        }
        Certificate[] chain = {signer, pki.ca};
        byte[] signature = {1, 2, 3};
        PadesLTVParameters parameters = new PadesLTVParameters();
        parameters.addValidationData(signature, chain, null, null);
        parameters.addValidationData(signature, null, new X509CRL[] {crl}, new OCSPResponse[] {ocsp});
        parameters.addValidationData(crl, chain, null, null);
        parameters.addValidationData(ocsp, null, new X509CRL[] {crl}, null);
        parameters.addValidationData(token, null, null, new OCSPResponse[] {ocsp});

        // The two entries added for the signature merge: two certificates from the first, the CRL
        // and OCSP response from the second.
        CertificateValidationData merged = parameters.getValidationData(signature);
        assertEquals(2, merged.getCertificates().length);
        assertEquals(crl, merged.getCrls()[0]);
        assertEquals(ocsp, merged.getOcspResponses()[0]);
        assertArrayEquals(signer.getEncoded(), parameters.getValidationData(crl).getCertificates()[0].getEncoded());
        assertEquals(crl, parameters.getValidationData(ocsp).getCrls()[0]);
        assertEquals(ocsp, parameters.getValidationData(token).getOcspResponses()[0]);
        // A key never added gives null, whereas a null key on the next line gives data with no
        // certificates.
        assertNull(parameters.getValidationData(new byte[] {9}));
        assertEquals(0, parameters.getValidationData((byte[]) null).getCertificates().length);
    }

    @Test
    void globalDataDropsDuplicates() throws Exception {
        PadesLTVParameters parameters = new PadesLTVParameters();
        parameters.addGlobalValidationData(new Certificate[] {signer, pki.ca}, new X509CRL[] {crl}, new OCSPResponse[] {ocsp});
        // Repeats the signer, the CRL and the OCSP response, so the counts below stay at two, one
        // and one.
        parameters.addGlobalValidationData(new Certificate[] {signer}, new X509CRL[] {crl}, new OCSPResponse[] {ocsp});
        CertificateValidationData global = parameters.getGlobalValidationData();
        assertEquals(2, global.getCertificates().length);
        assertEquals(1, global.getCrls().length);
        assertEquals(1, global.getOcspResponses().length);
    }
}
