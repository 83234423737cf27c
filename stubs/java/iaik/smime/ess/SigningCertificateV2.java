// Stand-in for IAIK-CMS's iaik.smime.ess.SigningCertificateV2, which no registry here serves: the
// ESS signing-certificate-v2 attribute (1.2.840.113549.1.9.16.2.47) with SHA-256 certificate
// hashes, over BouncyCastle.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SigningCertificateV2 extends SigningCertificate {

    private static final ObjectID TYPE = new ObjectID(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId(), "SigningCertificateV2");

    public SigningCertificateV2(X509Certificate[] certificates) throws CertificateException, NoSuchAlgorithmException {
        this(certificates, true);
    }

    /**
     * @param includeIssuerSerial whether each certificate ID names the issuer and serial
     */
    public SigningCertificateV2(X509Certificate[] certificates, boolean includeIssuerSerial) throws CertificateException, NoSuchAlgorithmException {
        ESSCertIDv2[] ids = new ESSCertIDv2[certificates.length];
        for (int i = 0; i < ids.length; i++) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificates[i].getEncoded());
            ids[i] = includeIssuerSerial ? new ESSCertIDv2(hash, issuerSerial(certificates[i])) : new ESSCertIDv2(hash);
        }
        value = new org.bouncycastle.asn1.ess.SigningCertificateV2(ids);
    }

    @Override
    public void decode(ASN1Object object) throws CodingException {
        try {
            value = org.bouncycastle.asn1.ess.SigningCertificateV2.getInstance(object.toBC());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a SigningCertificateV2: " + e.getMessage());
        }
    }

    @Override
    public ObjectID getAttributeType() {
        return TYPE;
    }
}
