// Stand-in for IAIK-CMS's iaik.cms.SignedDataStream, which no registry here serves: a CMS
// SignedData (over BouncyCastle's ASN.1 classes) whose certificates, revocation information,
// digest algorithms and unsigned attributes can be added to before it is encoded again.
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

public class SignedDataStream {

    private final SignedData parsed;
    private final byte[] content;
    private final List<CertificateChoices> certificates = new ArrayList<>();
    private final RevocationInfoChoices revocationInfoChoices = new RevocationInfoChoices();
    private final List<AlgorithmID> digestAlgorithms = new ArrayList<>();
    private final List<SignerInfo> signerInfos = new ArrayList<>();
    private final List<SDSEncodeListener> listeners = new ArrayList<>();

    /**
     * A SignedData being made, holding the signer's certificates.
     */
    public SignedDataStream(X509Certificate[] certificates) {
        this.parsed = null;
        this.content = null;
        addCertificates(certificates);
    }

    /**
     * Parses an encoded SignedData (a ContentInfo).
     *
     * @param detachedContent the signed content when it is not encapsulated, else null
     */
    public SignedDataStream(byte[] encoded, byte[] detachedContent) throws CMSParsingException {
        // This stub parses the whole SignedData from a byte array and holds the signed content in
        // memory, whereas IAIK's SignedDataStream reads its input from an InputStream so that the
        // content can be streamed.
        try {
            parsed = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded)).getContent());
        } catch (IOException | IllegalArgumentException e) {
            throw new CMSParsingException("Not a SignedData: " + e.getMessage());
        }
        ASN1Encodable encapsulated = parsed.getEncapContentInfo().getContent();
        content = encapsulated == null ? detachedContent : ASN1OctetString.getInstance(encapsulated).getOctets();
        if (parsed.getCertificates() != null) {
            for (ASN1Encodable certificate : parsed.getCertificates()) {
                certificates.add(new CertificateChoices(encoded(certificate)));
            }
        }
        if (parsed.getCRLs() != null) {
            for (ASN1Encodable crl : parsed.getCRLs()) {
                revocationInfoChoices.addRevocationInfoChoices(new RevocationInfoChoice[] {new RevocationInfoChoice(crl)});
            }
        }
        for (ASN1Encodable algorithm : parsed.getDigestAlgorithms()) {
            digestAlgorithms.add(new CMSAlgorithmID(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(algorithm)));
        }
        for (ASN1Encodable signerInfo : parsed.getSignerInfos()) {
            signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(signerInfo)));
        }
    }

    private static byte[] encoded(ASN1Encodable value) {
        try {
            return value.toASN1Primitive().getEncoded();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addCertificates(X509Certificate[] certificates) {
        for (X509Certificate certificate : certificates) {
            try {
                byte[] encoded = certificate.getEncoded();
                if (this.certificates.stream().noneMatch(c -> Arrays.equals(c.getEncoded(), encoded))) {
                    this.certificates.add(new CertificateChoices(encoded));
                }
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public void addCRLs(X509CRL[] crls) {
        for (X509CRL crl : crls) {
            try {
                revocationInfoChoices.addRevocationInfoChoices(new RevocationInfoChoice[] {new RevocationInfoChoice(crl.getEncoded())});
            } catch (CRLException | CMSParsingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public CertificateSet getCertificateSet() {
        return new CertificateSet(certificates);
    }

    public RevocationInfoChoices getRevocationInfoChoices() {
        return revocationInfoChoices;
    }

    /**
     * The content is digested with this algorithm too.
     */
    public void addDigestAlgorithm(AlgorithmID algorithm) {
        if (!digestAlgorithms.contains(algorithm)) {
            digestAlgorithms.add(algorithm);
        }
    }

    public void addSDSEncodeListener(SDSEncodeListener listener) {
        listeners.add(listener);
    }

    public ObjectID getEncapsulatedContentType() {
        return new CMSObjectID(parsed == null ? CMSObjectIdentifiers.data : parsed.getEncapContentInfo().getContentType());
    }

    /**
     * The digest of the signed content under the algorithm.
     */
    public byte[] getMessageDigest(AlgorithmID algorithm) throws NoSuchAlgorithmException, CodingException {
        if (content == null) {
            throw new CodingException("No content to digest");
        }
        return algorithm.getMessageDigestInstance().digest(content);
    }

    public SignerInfo[] getSignerInfos() {
        return signerInfos.toArray(new SignerInfo[0]);
    }

    /**
     * The SignedData as a ContentInfo, after the encode listeners have run.
     */
    public byte[] getEncoded() throws CMSException {
        for (SDSEncodeListener listener : listeners) {
            listener.afterComputeSignature(this);
        }
        listeners.clear();
        try {
            ASN1EncodableVector algorithms = new ASN1EncodableVector();
            for (AlgorithmID algorithm : digestAlgorithms) {
                algorithms.add(algorithm.toASN1Object().toBC());
            }
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (CertificateChoices certificate : certificates) {
                certs.add(ASN1Primitive.fromByteArray(certificate.getEncoded()));
            }
            ASN1EncodableVector crls = new ASN1EncodableVector();
            for (RevocationInfoChoice crl : revocationInfoChoices.getRevocationInfoChoices()) {
                crls.add(ASN1Primitive.fromByteArray(crl.getEncoded()));
            }
            ASN1EncodableVector signers = new ASN1EncodableVector();
            for (SignerInfo signerInfo : signerInfos) {
                signers.add(signerInfo.toBC());
            }
            SignedData signedData = new SignedData(new DLSet(algorithms),
                    parsed == null ? new ContentInfo(CMSObjectIdentifiers.data, null) : parsed.getEncapContentInfo(),
                    set(certs), set(crls), new DLSet(signers));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded();
        } catch (IOException e) {
            throw new CMSException("SignedData could not be encoded: " + e.getMessage());
        }
    }

    private static ASN1Set set(ASN1EncodableVector elements) {
        return elements.size() == 0 ? null : new DLSet(elements);
    }
}
