/*
 * Makes a throwaway RSA certificate authority in memory, issues certificates signed with its key,
 * and builds CRLs and OCSP responses for it, plus a one-page PDF to sign. The constructor issues
 * the CA certificate through issue() while ca is still null. At that point issue uses the subject
 * as issuer and signs with the keys being certified, producing a self-signed root. Every later
 * call sees ca set and signs with caKeys. Tests pass caKeys and ca to the local TSA and OCSP
 * servers, and build signing chains from issue() results.
 */
package iaik.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Keys and certificates for tests: a CA and the certificates it issues.
 */
public final class TestPki {

    /**
     * Initialized before the constructor body runs, so the keys exist when the constructor calls
     * issue.
     */
    public final KeyPair caKeys = keyPair();
    /**
     * Null until the constructor's issue call returns; issue tests it to tell the root from later
     * certificates.
     */
    public final X509Certificate ca;

    public TestPki() throws Exception {
        ca = issue("CN=Test CA", caKeys, BigInteger.ONE, null, true, null);
    }

    /**
     * Returns 2048-bit RSA keys. Failures become unchecked, so this can be used in field
     * initializers, as caKeys and the tests' key fields do.
     */
    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A certificate for keys, signed by the CA (or by keys itself while the CA is made), naming
     * ocspUrl as its responder if given, with the extra extension if given.
     */
    public X509Certificate issue(String subject, KeyPair keys, BigInteger serial, String ocspUrl, boolean isCa, Extension extra) throws Exception {
        X500Name issuer = new X500Name(ca == null ? subject : ca.getSubjectX500Principal().getName());
        // Validity runs from 60_000 ms (one minute) before now to 86_400_000 ms (24 hours) after,
        // so a certificate is valid as soon as it is issued.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name(subject), keys.getPublic());
        // A critical basicConstraints extension. With isCa false, getBasicConstraints() returns
        // -1, which MakeSignatureIAIKTest uses to tell the signer from the CA.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (ocspUrl != null) {
            // The OCSP responder URL goes into authority information access, where a client can
            // find it from the certificate alone.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        if (extra != null) {
            builder.addExtension(extra);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(ca == null ? keys.getPrivate() : caKeys.getPrivate())));
    }

    /**
     * A certificate for a time-stamp authority (critical extended key usage timeStamping).
     */
    public X509Certificate tsa(KeyPair keys) throws Exception {
        // Every TSA certificate gets serial 10; the critical timeStamping key usage marks it for
        // time-stamp signing only.
        return issue("CN=TSA", keys, BigInteger.TEN, null, false,
                new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
    }

    /**
     * A one-page PDF.
     */
    public static String pdf(Path dir) throws Exception {
        // The file name is always in.pdf, so each call in the same dir writes over the previous
        // file.
        String file = dir.resolve("in.pdf").toString();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Hello"));
        document.close();
        return file;
    }

    /**
     * The CA's CRL, revoking the serial.
     */
    public byte[] crl(BigInteger revoked) throws Exception {
        // Issued under the CA's name with the current time as this-update and no next-update.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca).getSubject(), new Date());
        // A single entry, dated now, with reason keyCompromise.
        builder.addCRLEntry(revoked, new Date(), CRLReason.keyCompromise);
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
    }

    /**
     * The CA's OCSP response saying the certificate is good.
     */
    public byte[] ocsp(X509Certificate certificate) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // The responder is identified by the CA's public key. Certificate IDs are hashed with
        // SHA-1.
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(ca.getPublicKey(), digests.get(CertificateID.HASH_SHA1));
        // The ID pairs hashes of the CA's name and key with the certificate's serial, so it
        // matches only certificates issued by this CA.
        builder.addResponse(new CertificateID(digests.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(ca),
                certificate.getSerialNumber()), CertificateStatus.GOOD);
        // Signed by the CA with no certificates attached and produced-at set to now.
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()), null, new Date());
        // The basic response is wrapped in an OCSP response with status SUCCESSFUL and returned in
        // encoded form.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }
}
