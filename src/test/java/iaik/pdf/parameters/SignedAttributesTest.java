/*
 * Checks which signed attributes PadesBESParameters and CadesBESParameters produce for a signer,
 * comparing attribute type identifiers in order. For PAdES the single signing-certificate
 * attribute follows the digest: SigningCertificate with a SHA-1 hash, or SigningCertificateV2 with
 * a SHA-256 hash, each matched against a digest of the signer certificate computed here and read
 * through BouncyCastle's ESS classes.
 */
package iaik.pdf.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.TestPki;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.junit.jupiter.api.Test;

class SignedAttributesTest {

    /**
     * Type identifiers as dotted strings, the form types() reduces each attribute to.
     */
    static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
    static final String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
    static final String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";
    static final String SIGNATURE_POLICY = "1.2.840.113549.1.9.16.2.15";

    final TestPki pki = new TestPki();
    /**
     * Signer first, then the CA; chain[0] is the certificate the hashes below must match.
     */
    final X509Certificate[] chain = Util.convertCertificateChain(new Certificate[] {
        pki.issue("CN=Signer", TestPki.keyPair(), BigInteger.TWO, null, false, null), pki.ca});

    /**
     * Declared because the field initializers throw checked exceptions.
     */
    SignedAttributesTest() throws Exception {
    }

    /**
     * Builds a new SignedDataStream and SignerInfo for the given digest on every call, so results
     * depend only on the parameters and that digest.
     */
    Vector attributes(CMSSignatureParameters parameters, AlgorithmID digest) throws Exception {
        return parameters.getSignedSignerInfoAttributes(new SignedDataStream(chain), new SignerInfo(digest), chain);
    }

    static List<String> types(Vector attributes) {
        // Keeps the attribute order, so assertions also check ordering; the raw Vector can be cast
        // since Vector implements List.
        return ((List<Attribute>) attributes).stream().map(a -> a.getType().getID()).collect(Collectors.toList());
    }

    @Test
    void padesNamesTheSigningCertificateByItsDigestVersion() throws Exception {
        Vector sha1 = attributes(new PadesBESParameters(), AlgorithmID.sha1);
        assertEquals(List.of(SIGNING_CERTIFICATE), types(sha1));
        // Reads the first ESSCertID's hash from the attribute value via BouncyCastle.
        byte[] hash = SigningCertificate.getInstance(((Attribute) sha1.get(0)).getAttributeValue().toASN1Object().toBC()).getCerts()[0].getCertHash();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded()), hash);

        Vector sha256 = attributes(new PadesBESParameters(), AlgorithmID.sha256);
        assertEquals(List.of(SIGNING_CERTIFICATE_V2), types(sha256));
        hash = SigningCertificateV2.getInstance(((Attribute) sha256.get(0)).getAttributeValue().toASN1Object().toBC()).getCerts()[0].getCertHash();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()), hash);
    }

    @Test
    void cadesAddsSigningTimeAndPolicy() throws Exception {
        CadesBESParameters parameters = new CadesBESParameters();
        assertEquals(List.of(SIGNING_TIME, SIGNING_CERTIFICATE_V2), types(attributes(parameters, AlgorithmID.sha256)));
        parameters.addSignaturePolicyIdentifier(new SignaturePolicyIdentifier(new ObjectID("1.2.3.4.5", "policy"), AlgorithmID.sha256, new byte[32]));
        // Adding a policy puts its attribute first; the policy hash of 32 zero bytes only matches
        // the SHA-256 length.
        assertEquals(List.of(SIGNATURE_POLICY, SIGNING_TIME, SIGNING_CERTIFICATE_V2), types(attributes(parameters, AlgorithmID.sha256)));
    }
}
