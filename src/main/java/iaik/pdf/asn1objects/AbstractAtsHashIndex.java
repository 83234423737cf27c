package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateChoices;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Vector;

/**
 * The ATS hash index of an archive time-stamp (ETSI EN 319 122-1): the hashes of the
 * certificates, of the revocation information and of the unsigned attributes of the signer info
 * that the time-stamp covers.
 * <pre>
 * SEQUENCE { hashIndAlgorithm AlgorithmIdentifier (may be absent), certificatesHashIndex
 *   SEQUENCE OF OCTET STRING, crlsHashIndex SEQUENCE OF OCTET STRING, unsigned attribute hashes }
 * </pre>
 * Subclasses decide how the algorithm and the unsigned attribute hashes are encoded.
 */
public abstract class AbstractAtsHashIndex extends AttributeValue {

    public static final AlgorithmID DEFAULTHASHALGORITHM = AlgorithmID.sha256;

    protected AlgorithmID hashAlgorithm;

    private Vector certificatesHashes = new Vector();
    private Vector crlsHashes = new Vector();
    private MessageDigest messageDigest;

    /**
     * @param hashAlgorithm the hash algorithm, or null for DEFAULTHASHALGORITHM
     */
    protected AbstractAtsHashIndex(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
        this.hashAlgorithm = hashAlgorithm == null ? DEFAULTHASHALGORITHM : hashAlgorithm;
        this.messageDigest = this.hashAlgorithm.getMessageDigestInstance();
    }

    /**
     * Hashes each certificate and each revocation information as it is encoded in the SignedData;
     * either may be null.
     */
    protected AbstractAtsHashIndex(AlgorithmID hashAlgorithm, CertificateChoices[] certs, RevocationInfoChoice[] crls)
            throws NoSuchAlgorithmException, CodingException {
        this(hashAlgorithm);
        if (certs != null) {
            for (CertificateChoices cert : certs) {
                certificatesHashes.add(hash(cert.getEncoded()));
            }
        }
        if (crls != null) {
            for (RevocationInfoChoice crl : crls) {
                crlsHashes.add(hash(crl.getEncoded()));
            }
        }
    }

    protected AbstractAtsHashIndex(ASN1Object obj) throws CodingException, NoSuchAlgorithmException {
        decode(obj);
    }

    @Override
    public void decode(ASN1Object obj) throws CodingException {
        int offset = decodeAlgorithmID(obj) ? 1 : 0;
        certificatesHashes = decodeOctetStrings(obj.getComponentAt(offset));
        crlsHashes = decodeOctetStrings(obj.getComponentAt(offset + 1));
        decodeHashes(obj.getComponentAt(offset + 2));
        try {
            messageDigest = hashAlgorithm.getMessageDigestInstance();
        } catch (NoSuchAlgorithmException e) {
            throw new CodingException("Hash algorithm " + hashAlgorithm + " not supported");
        }
    }

    private static Vector decodeOctetStrings(ASN1Object sequence) throws CodingException {
        if (!sequence.isA(ASN.SEQUENCE)) {
            throw new CodingException("Invalid ASN.1 type (" + sequence.getAsnType() + ") of hash index. Expected SEQUENCE!");
        }
        Vector hashes = new Vector();
        for (int i = 0; i < sequence.countComponents(); i++) {
            ASN1Object hash = sequence.getComponentAt(i);
            if (!hash.isA(ASN.OCTET_STRING)) {
                throw new CodingException("Invalid ASN.1 type (" + hash.getAsnType() + ") of hash. Expected OCTET_STRING!");
            }
            hashes.add(hash.getValue());
        }
        return hashes;
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE index = new SEQUENCE();
        addHashAlgorithm(index);
        index.addComponent(encodeOctetStrings(certificatesHashes));
        index.addComponent(encodeOctetStrings(crlsHashes));
        index.addComponent(encodeHashes());
        return index;
    }

    private static SEQUENCE encodeOctetStrings(Vector hashes) {
        SEQUENCE sequence = new SEQUENCE();
        for (Object hash : hashes) {
            sequence.addComponent(new OCTET_STRING((byte[]) hash));
        }
        return sequence;
    }

    /**
     * The hash of what updateHash fed since the last hash, followed by data.
     */
    protected byte[] hash(byte[] data) {
        return messageDigest.digest(data);
    }

    protected void updateHash(byte[] data) {
        messageDigest.update(data);
    }

    protected abstract boolean hasUnsignedAttributeReferences(SignerInfo signerInfo) throws CodingException;

    protected abstract void addHashAlgorithm(SEQUENCE asn1);

    /**
     * Reads the algorithm, if present, from the index; true if it was present.
     */
    protected abstract boolean decodeAlgorithmID(ASN1Object asnObject) throws CodingException;

    protected abstract void decodeHashes(ASN1Object hashes) throws CodingException;

    protected abstract SEQUENCE encodeHashes() throws CodingException;

    protected abstract String hashesToString();

    protected abstract boolean equalsHashes(Object obj);

    private static boolean equalHashes(Vector a, Vector b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!CryptoUtils.equalsBlock((byte[]) a.get(i), (byte[]) b.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractAtsHashIndex)) {
            return false;
        }
        AbstractAtsHashIndex other = (AbstractAtsHashIndex) obj;
        return hashAlgorithm.equals(other.hashAlgorithm) && equalHashes(certificatesHashes, other.certificatesHashes)
                && equalHashes(crlsHashes, other.crlsHashes) && equalsHashes(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAttributeType(), hashAlgorithm, certificatesHashes.size(), crlsHashes.size());
    }

    @Override
    public String toString() {
        return getAttributeType().getName() + ": " + hashAlgorithm + ", " + certificatesHashes.size() + " certificate hashes, "
                + crlsHashes.size() + " CRL hashes" + hashesToString();
    }
}
