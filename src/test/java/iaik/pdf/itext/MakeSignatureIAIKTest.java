/*
 * Signs a fresh one-page PDF with MakeSignatureIAIK.signDetached, using a chain from TestPki. It
 * reads the result back with iText to check the signature, that it covers the whole document, its
 * subfilter, and the reason and location. Each test varies one input: local time-stamp and OCSP
 * servers, a signer certificate enlarged by an extension, per-certificate CRL clients, or CMS
 * instead of CAdES. The tests then inspect what ends up in the returned PdfPKCS7.
 */
package iaik.pdf.itext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import iaik.pdf.TestPki;
import iaik.utils.Util;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.OcspResponder;
import servers.TimeStampAuthority;

class MakeSignatureIAIKTest {

    @TempDir
    Path dir;

    /**
     * A new CA per test instance; JUnit makes one instance per test method by default.
     */
    final TestPki pki = new TestPki();
    final KeyPair signerKeys = TestPki.keyPair();
    /**
     * Null unless a test sets it before calling sign.
     */
    Collection<CrlClient> crlClients;

    MakeSignatureIAIKTest() throws Exception {
        // addProvider does nothing if the provider is already installed, so building many
        // instances is harmless.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Signs a new one-page PDF with a signer certificate carrying the extra extension, if given,
     * and returns the verified signature.
     */
    PdfPKCS7 sign(MakeSignature.CryptoStandard standard, String ocspUrl, String tsaUrl, Extension extra) throws Exception {
        String src = TestPki.pdf(dir);
        // The chain lists the signer first, then the CA. The signer gets serial 5, and its AIA
        // names ocspUrl when one is given.
        Certificate[] chain = Util.convertCertificateChain(new Certificate[] {
            pki.issue("CN=Signer", signerKeys, BigInteger.valueOf(5), ocspUrl, false, extra), pki.ca});
        String dest = dir.resolve("out.pdf").toString();
        // OCSP is requested only when a responder URL exists. A null tsaUrl means no time-stamp.
        MakeSignatureIAIK.signDetached(src, dest, chain, signerKeys.getPrivate(), "SHA-256", standard, "Approval", "Graz",
                crlClients, ocspUrl != null, tsaUrl, null, null, 0);

        AcroFields fields = new PdfReader(dest).getAcroFields();
        // The fresh PDF has no other signatures, so the first name is the one just added.
        String name = fields.getSignatureNames().get(0);
        PdfPKCS7 signature = fields.verifySignature(name);
        assertTrue(signature.verify());
        assertTrue(fields.signatureCoversWholeDocument(name));
        // CADES must give the ETSI CAdES detached subfilter; any other standard gives the Adobe
        // PKCS#7 detached one.
        assertEquals(standard == MakeSignature.CryptoStandard.CADES ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED,
                fields.getSignatureDictionary(name).getAsName(PdfName.SUBFILTER));
        assertEquals("Approval", signature.getReason());
        assertEquals("Graz", signature.getLocation());
        return signature;
    }

    @Test
    void signsPadesWithTimeStampAndOcsp() throws Exception {
        KeyPair tsaKeys = TestPki.keyPair();
        // Both servers start on port 0, and the URLs use the port read back from getAddress.
        HttpServer tsa = TimeStampAuthority.start(tsaKeys.getPrivate(), pki.tsa(tsaKeys), 0);
        // An empty revoked set, so the signer's status comes back good.
        HttpServer responder = OcspResponder.start(pki.caKeys.getPrivate(), pki.ca, 0, Set.of());
        try {
            PdfPKCS7 signature = sign(MakeSignature.CryptoStandard.CADES,
                    "http://127.0.0.1:" + responder.getAddress().getPort() + "/",
                    "http://127.0.0.1:" + tsa.getAddress().getPort() + "/", null);
            assertNotNull(signature.getTimeStampToken());
            assertTrue(signature.verifyTimestampImprint());
            // The embedded OCSP response concerns serial 5, the signer certificate.
            assertEquals(BigInteger.valueOf(5), signature.getOcsp().getResponses()[0].getCertID().getSerialNumber());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the servers bound.
            tsa.stop(0);
            responder.stop(0);
        }
    }

    @Test
    void signsCadesWithLargeSignerCertificate() throws Exception {
        // 300 DNS names push the encoded certificate past 8192 bytes, which the test's last
        // assertion confirms.
        GeneralName[] names = new GeneralName[300];
        for (int i = 0; i < names.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, "host" + i + ".signer.example.org");
        }
        Extension altNames = new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded());
        PdfPKCS7 signature = sign(MakeSignature.CryptoStandard.CADES, null, null, altNames);
        assertTrue(signature.getSigningCertificate().getEncoded().length > 8192);
    }

    @Test
    void embedsCrlsOfEachCertificateOfTheChain() throws Exception {
        byte[] signerCrl = pki.crl(BigInteger.TEN);
        byte[] caCrl = pki.crl(BigInteger.ONE);
        // The client picks a CRL by certificate. The signer's basic constraints value is -1, so it
        // gets the CRL revoking 10; the CA gets the one revoking 1. The test expects two CRLs
        // embedded, one for each chain certificate.
        crlClients = List.of((certificate, url) -> List.of(certificate.getBasicConstraints() < 0 ? signerCrl : caCrl));
        assertEquals(2, sign(MakeSignature.CryptoStandard.CADES, null, null, null).getCRLs().size());
    }

    @Test
    void signsPkcs7Detached() throws Exception {
        PdfPKCS7 signature = sign(MakeSignature.CryptoStandard.CMS, null, null, null);
        // Without a TSA URL or OCSP URL, neither a token nor an OCSP response is embedded.
        assertNull(signature.getTimeStampToken());
        assertNull(signature.getOcsp());
    }
}
