// Stand-in for IAIK-TSP's iaik.tsp.TimeStampToken, which no registry here serves: an RFC 3161
// time-stamp token over BouncyCastle's, whose signer info takes unsigned attributes.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

public class TimeStampToken {

    private final SignedData signedData;
    private final SignerInfo signerInfo;

    public TimeStampToken(ASN1Object contentInfo) throws CodingException, CMSParsingException {
        try {
            byte[] encoded = contentInfo.toBC().getEncoded();
            new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(ContentInfo.getInstance(contentInfo.toBC())));
            signedData = new SignedData(encoded, null);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not a ContentInfo: " + e.getMessage());
        } catch (TSPException | IOException | org.bouncycastle.cms.CMSException e) {
            throw new CMSParsingException("Not a time-stamp token: " + e.getMessage());
        }
        signerInfo = signedData.getSignerInfos()[0];
    }

    /**
     * The token as it is now, with the unsigned attributes added to its signer info.
     */
    private org.bouncycastle.tsp.TimeStampToken current() throws CMSParsingException {
        try {
            return new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(signedData.getEncoded()));
        } catch (CMSException | TSPException | IOException | org.bouncycastle.cms.CMSException e) {
            throw new CMSParsingException("Time-stamp token could not be encoded: " + e.getMessage());
        }
    }

    /**
     * The token's signer info; the same object each time.
     */
    public SignerInfo getSignerInfo() {
        return signerInfo;
    }

    /**
     * The TSA's certificate if the token carries it, else null.
     */
    public X509Certificate getSigningCertificate() throws CMSParsingException {
        org.bouncycastle.tsp.TimeStampToken token = current();
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        try {
            return matches.isEmpty() ? null : new iaik.x509.X509Certificate(matches.iterator().next().getEncoded());
        } catch (IOException | CertificateException e) {
            throw new CMSParsingException("TSA certificate could not be read: " + e.getMessage());
        }
    }

    public void verifyTimeStampToken(X509Certificate tsaCertificate) throws TspVerificationException {
        try {
            current().validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
        } catch (TSPException | OperatorCreationException | CMSException e) {
            throw new TspVerificationException("Time-stamp token does not verify: " + e.getMessage());
        }
    }

    public TSTInfo getTSTInfo() throws CMSParsingException {
        return new TSTInfo(current().getTimeStampInfo());
    }

    public byte[] getEncoded() throws CMSException {
        return signedData.getEncoded();
    }

    public ASN1Object toASN1Object() throws CMSException {
        try {
            return ASN1Object.fromBC(ASN1Primitive.fromByteArray(getEncoded()));
        } catch (IOException e) {
            throw new CMSException("Time-stamp token could not be encoded: " + e.getMessage());
        }
    }
}
