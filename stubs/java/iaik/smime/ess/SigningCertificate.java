// Stand-in for IAIK-CMS's iaik.smime.ess.SigningCertificate, which no registry here serves: the
// ESS signing-certificate attribute (1.2.840.113549.1.9.16.2.12) over BouncyCastle.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class SigningCertificate extends AttributeValue {

    private static final ObjectID TYPE = new ObjectID(PKCSObjectIdentifiers.id_aa_signingCertificate.getId(), "SigningCertificate");

    protected ASN1Encodable value;

    /**
     * One certificate ID per certificate, the signer's first, each with its issuer and serial.
     */
    public SigningCertificate(X509Certificate[] certificates) throws CertificateException, NoSuchAlgorithmException {
        this(certificates, true);
    }

    /**
     * @param includeIssuerSerial whether each certificate ID names the issuer and serial
     */
    public SigningCertificate(X509Certificate[] certificates, boolean includeIssuerSerial) throws CertificateException, NoSuchAlgorithmException {
        ESSCertID[] ids = new ESSCertID[certificates.length];
        for (int i = 0; i < ids.length; i++) {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(certificates[i].getEncoded());
            ids[i] = includeIssuerSerial ? new ESSCertID(hash, issuerSerial(certificates[i])) : new ESSCertID(hash);
        }
        value = org.bouncycastle.asn1.ess.SigningCertificate.getInstance(new DERSequence(new DERSequence(ids)));
    }

    /**
     * For subclasses that make their own certificate IDs.
     */
    protected SigningCertificate() {
    }

    protected static IssuerSerial issuerSerial(X509Certificate certificate) throws CertificateException {
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        return new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber());
    }

    @Override
    public void decode(ASN1Object object) throws CodingException {
        try {
            value = org.bouncycastle.asn1.ess.SigningCertificate.getInstance(object.toBC());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a SigningCertificate: " + e.getMessage());
        }
    }

    @Override
    public ASN1Object toASN1Object() {
        return ASN1Object.fromBC(value);
    }

    @Override
    public ObjectID getAttributeType() {
        return TYPE;
    }

    @Override
    public boolean multipleAllowed() {
        return false;
    }
}
