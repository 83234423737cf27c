package iaik.pdf.asn1objects;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAttribute;
import iaik.cms.CertificateChoices;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * 6.2.1 ATSHashIndex Version 1 Standard Attribute (id-aa-ATSHashIndex)
 * <p>
 * Unlike the signature-time-stamp attribute, the atsv3 attribute (used to build an archive validation
 * data time-stamp token) uses an attribute that is optional. Therefore, the certificate or revocation
 * information attributes corresponding to the time-stamp token in the signer info can not be used directly.
 * (with the exception of certificates contained or referenced by the signer information to be used to build
 * certificate chains for signing related time-stamps).
 * <p>
 * The validation data included within the atsv3 needs to be supported by means of a hash index field.
 * This hash index indicates how the certificate, revocation and unsigned attribute values are structured.
 * The ATSHashIndex attribute is used to describe the ordering and hash of all validation data used within
 * an atsv3 archive timestamp. This attribute is defined in the ASN.1 Module below:
 * <pre>
 *     ATSHashIndex ::= SEQUENCE {
 *       hashAlgorithm AlgorithmIdentifier,
 *       certificatesHashIndex SEQUENCE OF OCTET STRING,
 *       crlsHashIndex SEQUENCE OF OCTET STRING,
 *       unsignedAttrsHashIndex SEQUENCE OF OCTET STRING
 *       }
 * </pre>
 */
public class AtsHashIndex extends AbstractAtsHashIndex {

    /**
     * Attribute type that getAttributeType returns for every v1 index.
     */
    public static final ObjectID oid = new ObjectID("0.4.0.1733.2.5", "ATSHashIndex");

    static {
        // Registered so that Attribute builds an AtsHashIndex when it parses this type. The cast
        // in ArchiveTimeStampv3.getAtsHashIndex depends on this.
        Attribute.register(oid, AtsHashIndex.class);
    }

    /*
     * 6.2.1     Unsigned Attribute Hash Index (unsignedAttrsHashIndex)
     * The unsignedAttrsHashIndex field indicates the hash value of the unsigned attribute value,
     * using the hash algorithm indicated.
     */
    private Vector unsignedAttrHashes;

    public AtsHashIndex() throws NoSuchAlgorithmException {
        super(DEFAULTHASHALGORITHM);
        unsignedAttrHashes = new Vector();
    }

    /**
     * Creates a new <code>AtsHashIndex</code>.
     *
     * @param hashAlgorithm             the hash algorithm to use.
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @see AlgorithmID
     */
    public AtsHashIndex(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
        super(hashAlgorithm);
        unsignedAttrHashes = new Vector();
    }

    /**
     * Creates a new <code>AtsHashIndex</code> for the provided certificates, CRLs and unsigned attributes.
     * The hashes of the unsigned attributes are added to this index.
     *
     * @param hashAlgorithm             the hash algorithm to use.
     * @param certs                     the certificates included to the signature - can be <code>null</code>!
     * @param crls                      the CRLs included to the signature - can be <code>null</code>!
     * @param unsignedAttributes        unsigned attributes included to the signature - can be <code>null</code>!
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @throws CodingException          If the certificate or CRL could not be successfully ASN.1 encoded.
     */
    public AtsHashIndex(AlgorithmID hashAlgorithm,
    		CertificateChoices[] certs, RevocationInfoChoice[] crls,
                         Attribute[] unsignedAttributes)
            throws NoSuchAlgorithmException, CodingException {
        super(hashAlgorithm, certs, crls);
        // Assigned after super returns. This constructor does not decode, so the list starts empty
        // and then follows the order of unsignedAttributes. Null entries are skipped.
        unsignedAttrHashes = new Vector();

        if (unsignedAttributes != null) {
            for (int i = 0; i < unsignedAttributes.length; i++) {
                addUnsignedAttribute(unsignedAttributes[i]);
            }
        }
    }

    /**
     * Creates a new <code>AtsHashIndex</code> for the provided certificates, CRLs and unsigned attributes.
     * The hashes of the unsigned attributes are added to this index.
     *
     * @param certs                     the certificates included to the signature - can be <code>null</code>!
     * @param crls                      the CRLs included to the signature - can be <code>null</code>!
     * @param unsignedAttributes        unsigned attributes included to the signature - can be <code>null</code>!
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @throws CodingException          If the certificate or CRL could not be successfully ASN.1 encoded.
     */
    public AtsHashIndex(
    		CertificateChoices[] certs, RevocationInfoChoice[] crls,
                         Attribute[] unsignedAttributes)
            throws NoSuchAlgorithmException, CodingException {
        // null is passed on as the hash algorithm, and the superclass constructor decides what it
        // becomes.
        this(null, certs, crls,
                unsignedAttributes);
    }

    /**
     * Creates a new <code>AtsHashIndex</code> from its ASN.1 representation.
     *
     * @param aUnsignedAttrHashIndex the ASN.1 representation of this AtsHashIndex.
     * @throws CodingException          if the specified ASN.1 structure is no valid <code>AtsHashIndex</code>.
     * @throws NoSuchAlgorithmException if the specified hash algorithm is not supported
     */
    public AtsHashIndex(ASN1Object aUnsignedAttrHashIndex)
            throws CodingException, NoSuchAlgorithmException {
        // unsignedAttrHashes has no field initializer and is not assigned here. An initializer
        // would run after super returns and replace the Vector that decodeHashes filled during
        // superclass construction.
        super(aUnsignedAttrHashIndex); // calls decodeHashes, which will initialize the unsigned attribute vector.
    }

    /**
     * Adds the hash of the provided {@link Attribute} to this AtsHashIndex.
     * It encodes the attribute before hashing it.
     * IMPORTANT: As the encoding must not change when re-encoding an attribute, the
     * attribute shall be created from a CMSAttribute. Otherwise the hash value cannot be trusted.
     *
     * @param unsignedAttribute unsigned attribute which value shall protected to be changed. This should be a {@link CMSAttribute}.
     */
    public void addUnsignedAttribute(Attribute unsignedAttribute) {
        // A null attribute is ignored without error.
        if (unsignedAttribute != null) {
            byte[] encoded;
            // A CMSAttribute supplies the bytes it was parsed from. Any other Attribute is DER
            // re-encoded, and if those bytes differ from the signed original, its hash will not
            // match.
            if (unsignedAttribute instanceof CMSAttribute) {
                encoded = ((CMSAttribute) unsignedAttribute).getEncoded();
            } else {
                encoded = DerCoder.encode(unsignedAttribute.toASN1Object());
            }
            byte[] hash = hash(encoded);
            // Duplicates are kept: adding the same attribute twice stores two equal hashes.
            unsignedAttrHashes.add(hash);
        }
    }


    /**
     * From the unsigned attributes of the given SignerInfo, extract those that are indexed (equivalent to those that
     * are contained in the indexes of this object).
     * DO NOT CHANGE the attributes you got from this method, otherwise the verification of this AtsHashIndex fails.
     *
     * @param signerInfo siganture info with unsigned attributes that shall be re-ordered to match this index.
     * @return an array of unsigned attributes that match to this index object.
     */
    public Attribute[] getIndexedUnsignedAttributes(SignerInfo signerInfo) {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList indexed = new ArrayList();

        // The result follows the order of the SignerInfo's attributes, not the order of hashes in
        // this index. Attributes with no matching hash are left out.
        collectMatchingAttributes(unsigned, indexed, null);
        return (Attribute[]) indexed.toArray(new Attribute[0]);
    }

    /**
     * Returns the hash values of this AtsHashIndex that have no matching unsigned attribute in the given
     * SignerInfo.
     *
     * @param signerInfo SignerInfo with unsigned attributes that shall be checked.
     * @return empty list, if every hash value of this index has a matching unsigned attribute, otherwise the list
     *         of hash values without a matching unsigned attribute.
     */
    public ArrayList getUnsignedAttributeReferencesWithoutOriginalValues(SignerInfo signerInfo) {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList notIndexed = new ArrayList();

        collectMatchingAttributes(unsigned, null, notIndexed);
        return notIndexed;
    }

    @Override
    protected boolean hasUnsignedAttributeReferences(SignerInfo signerInfo) {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList refs = new ArrayList();

        // True when at least one stored hash has no attribute in the SignerInfo. False when every
        // hash is matched, and for an empty index.
        collectMatchingAttributes(unsigned, null, refs);
        if (!refs.isEmpty()) {
            // some hash values have no matching unsigned attribute
            return true;
        }
        return false;
    }

    /**
     * Adds the hash algorithm to the provided SEQUENCE, unless it is SHA-256.
     *
     * @param asn1 SEQUENCE to which the {@link #hashAlgorithm} shall be added.
     */
    @Override
    protected void addHashAlgorithm(SEQUENCE asn1) {
        // For SHA-256 the field is left out. decodeAlgorithmID reads the resulting three-component
        // structure as the absent case and assigns DEFAULTHASHALGORITHM.
        if (!AlgorithmID.sha256.equals(hashAlgorithm)) {
            // SHA-256 is not encoded
            asn1.addComponent(hashAlgorithm.toASN1Object());
        }
    }

    /**
     * Decode the algorithm id field in this AtsHashIndex.
     * If the algorithm id field is absent (the structure has only three components), then
     * the default algorithm id is used and <code>false</code> is returned.
     *
     * @param asnObject ASN.1 representation of the whole AtsHashIndex.
     * @return <code>true</code> if the algorithm id field is included, <code>false</code> if it is absent.
     * @throws CodingException if the number of components is invalid or the algorithm id could not be decoded.
     */
    @Override
    protected boolean decodeAlgorithmID(ASN1Object asnObject) throws CodingException {
        int componentCount = asnObject.countComponents();
        // Four components mean the algorithm is component 0, and three mean it was omitted. Any
        // other count, e.g. two or five, is rejected.
        if (componentCount == 4) {
            this.hashAlgorithm = new AlgorithmID(asnObject.getComponentAt(0));
            return true;
        } else {
            if (componentCount == 3) {
                this.hashAlgorithm = DEFAULTHASHALGORITHM;
                return false;
            } else {
                throw new CodingException("Invalid number (" + componentCount + ") of components in AtsHashIndex!");
            }
        }
    }


    /**
     * Collects all unsigned attributes that match the unsigned attributes hash values {@link #getUnsignedAttributesHashes()}.
     *
     * @param unsignedAttrs     the unsigned attributes to check. Can be <code>null</code>
     * @param matchingAttrs     the attributes that match the hash values of this hash index. Can be <code>null</code>
     * @param nonMatchingHashes the hash values of this hash index that have no matching unsignedAttribute in
     *                          <code>unsignedAttrs</code>. Can be <code>null</code>.
     */
    private void collectMatchingAttributes(Attribute[] unsignedAttrs, ArrayList matchingAttrs, ArrayList nonMatchingHashes) {
        ArrayList matching = new ArrayList();
        // Works on a copy, so each stored hash is consumed by at most one attribute and the index
        // itself is unchanged. Example: hashes [A, A, B] against attributes hashing to A, A, C
        // give two matches, C is skipped and [B] is left.
        Vector leftHashes = (Vector) unsignedAttrHashes.clone();

        if (unsignedAttrs != null) {
            if (unsignedAttrs.length > 0) {
                for (int i = 0; i < unsignedAttrs.length; i++) {
                    byte[] encoded;
                    // Must pick the encoding the same way as addUnsignedAttribute, otherwise
                    // hashes computed here never equal the stored ones.
                    if (unsignedAttrs[i] instanceof CMSAttribute) {
                        encoded = ((CMSAttribute) unsignedAttrs[i]).getEncoded();
                    } else {
                        encoded = DerCoder.encode(unsignedAttrs[i].toASN1Object());
                    }

                    byte[] unsignedAttrHash = hash(encoded);
                    // find a hash where this unsigned attribute matches.
                    byte[] matchingHash = null;
                    // Stops at the first equal hash, so one attribute consumes at most one entry.
                    for (Iterator iterator = leftHashes.iterator(); iterator.hasNext() && matchingHash == null;) {
                        byte[] toMatch = (byte[]) iterator.next();
                        if (CryptoUtils.equalsBlock(toMatch, unsignedAttrHash)) {
                            matching.add(unsignedAttrs[i]);
                            matchingHash = toMatch;
                        }
                    }
                    if (matchingHash != null) {
                        // Vector.remove uses equals, which for arrays is identity. Passing the
                        // matched element removes exactly that entry and not another equal one.
                        leftHashes.remove(matchingHash);
                    }
                }
            }
        }
        if (matchingAttrs != null) {
            matchingAttrs.addAll(matching);
        }
        if (!leftHashes.isEmpty()) {
            // some hashes have not been found in unsigned attributes
            if (nonMatchingHashes != null) {
                nonMatchingHashes.addAll(leftHashes);
            }
        }
    }

    /**
     * Returns the unsigned attribute hashes.
     *
     * @return the unsigned attribute hashes.
     */
    public Vector getUnsignedAttributesHashes() {
        // Returns the live Vector: changing it changes this index and its encoding.
        return unsignedAttrHashes;
    }


    /**
     * Adds the provided hash value to the {@link  #unsignedAttrHashes}.
     *
     * @param unsignedAttrHash hash value to add.
     */
    public void addUnsignedAttributeHash(byte[] unsignedAttrHash) {
        // Stored without checks. The value must come from this index's hash algorithm, or it will
        // never match an attribute.
        unsignedAttrHashes.add(unsignedAttrHash);
    }


    /**
     * Checks if the provided hash value is included within this unsigned attribute hash index.
     *
     * @param unsignedAttrHash hash value of an unsigned attributes.
     * @return true if unsignedAttrHash is in the hashIndex, false otherwise.
     */
    public boolean containsUnsignedAttrHash(byte[] unsignedAttrHash) {
        boolean contained = false;

        // Linear scan that stops at the first equal entry.
        for (Iterator iterator = unsignedAttrHashes.iterator(); iterator.hasNext() && !contained;) {
            byte[] next = (byte[]) iterator.next();
            contained = CryptoUtils.equalsBlock(next, unsignedAttrHash);
        }

        return contained;
    }

    /**
     * Decodes the following part of the ASN.1 structure:
     * <pre>
     *     unsignedAttrsHashIndex SEQUENCE OF OCTET STRING
     * </pre>
     *
     * @param hashes the hash values as ASN.1 sequence of octet strings.
     * @throws CodingException if the structure do not match
     */
    @Override
    protected void decodeHashes(ASN1Object hashes) throws CodingException {
        // hashes must be a SEQUENCE
        if (!hashes.isA(ASN.SEQUENCE)) {
            throw new CodingException("Invalid ASN.1 type (" + hashes.getAsnType() + ") of unsignedAttrsHashIndex. Expected SEQUENCE!");
        }

        // A fresh Vector is needed because this can run inside the superclass constructor, before
        // any constructor of this class has assigned the field.
        unsignedAttrHashes = new Vector();

        // unsignedAttrHashes
        for (int k = 0; k < hashes.countComponents(); k++) {
            // An empty SEQUENCE is accepted and gives an empty index.
            ASN1Object currUnsignedAttrHash = hashes.getComponentAt(k);
            if (!currUnsignedAttrHash.isA(ASN.OCTET_STRING)) {
                throw new CodingException("Invalid ASN.1 type (" + currUnsignedAttrHash.getAsnType() + ") of unsignedAttrsHashIndex-component. Expected OCTET_STRING!");
            }
            // Hashes keep their encoded order, so encoding again reproduces the same order.
            unsignedAttrHashes.add(currUnsignedAttrHash.getValue());
        }

    }

    /**
     * Encodes the following part of the ASN.1 structure:
     * <pre>
     *     unsignedAttrsHashIndex SEQUENCE OF OCTET STRING
     * </pre>
     *
     * @return the hash values as ASN.1 sequence of octet strings.
     * @throws CodingException if the ASN.1 structure could not be correctly generated
     */
    @Override
    protected SEQUENCE encodeHashes()
            throws CodingException {
        SEQUENCE hashes = new SEQUENCE();

        // unsignedAttrHashes
        for (Iterator iter = unsignedAttrHashes.iterator(); iter.hasNext();) {
            // The Vector order is the encoded order. An empty Vector gives an empty SEQUENCE.
            hashes.addComponent(new OCTET_STRING((byte[]) iter.next()));
        }

        return hashes;
    }


    public ObjectID getAttributeType() {
        return oid;
    }

    @Override
    protected String hashesToString() {
        StringBuffer buffer = new StringBuffer();

        int cnt = 0;
        for (Iterator iter = unsignedAttrHashes.iterator(); iter.hasNext();) {
            byte[] hash = (byte[]) iter.next();
            // Only the first ten bytes of each hash are printed.
            buffer.append("\nUnsignedAttrHash" + cnt + " starting with: " + Util.toString(hash, 0, 10));
            cnt++;
        }
        return buffer.toString();
    }

    /**
     * Compares the hashes of this AtsHashIndex with the hashes of the provided AtsHashIndex object.
     *
     * @param obj an object
     * @return the comparison result.
     */
    @Override
    protected boolean equalsHashes(Object obj) {
        boolean equals = false;
        if (obj instanceof AtsHashIndex) {
            AtsHashIndex other = (AtsHashIndex) obj;
            // Checks equal sizes, then that each hash of the other is contained here; order is
            // ignored. So [A, A, B] and [A, B, B] compare equal.
            equals = unsignedAttrHashes.size() == other.unsignedAttrHashes.size();

            for (Iterator iterator = other.unsignedAttrHashes.iterator(); iterator.hasNext() && equals;) {
                byte[] next = (byte[]) iterator.next();
                equals = containsUnsignedAttrHash(next);
            }
        }
        return equals;
    }


    @Override
    public boolean multipleAllowed() {
        // The attribute carries a single index value.
        return false;
    }

}
