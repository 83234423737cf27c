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
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSAttribute;
import iaik.cms.CMSObjectID;
import iaik.cms.CertificateChoices;
import iaik.cms.EncodedAttributeValue;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * <b>
 * 6.2.2  ATS Hash Index Version 3 (id-aa-ATSHashIndexv3)
 * </b>
 * <p>
 * The atsv3 attribute provides similar functionality to the ATSv2 unsigned attribute, but provides ordered
 * and unordered versions of the hashAlgID field. In addition to this, the unsigned attributes hash index has been
 * modified, such that each main data element is hashed. This avoids the need to provide the complete values of an
 * unsigned attribute, where only a sub value is to be presented by means of the partial merkel hash tree method.
 * The atsv3 attribute presents the definition shown in the ASN.1 Module below:
 * <pre>
 *     ATSHashIndexv3 ::= SEQUENCE {
 *       hashAlgorithm AlgorithmIdentifier,
 *       certificatesHashIndex SEQUENCE OF OCTET STRING,
 *       crlsHashIndex SEQUENCE OF OCTET STRING,
 *       unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING }
 * </pre>
 * <p>
 * The content of the atsv3 attribute definition is similar to the ATSv2 attribute defined in sec. 6.2.1,
 * and indicates the hash index structure used to validate the following content within the attribute:
 * <p>
 * <pre>
 * * hash algorithm;
 * * certificates (ordered);
 * * revocation information e.g., CRLs (ordered);
 * * unsigned attribute values (excluding the atsv3 attribute itself) (ordered).
 * </pre>
 * Within the hashAlgID field of the atsv3 attribute  the ‘ordered’ version of this field shall be encoded with
 * a value equal to the identifier for the hash algorithm used to
 * create the hash index values. This hash algorithm ia also indicates the hash algorithm used to create the
 * hashedMessage field of the mandatory MessageImprint contained within the related timestamp token. The
 * unordered version of the hashAlgID field has no identifiable purpose.
 * <p>
 * The hash index fields are ordered somewhat differently within the atsv3 attribute.
 * In case of the certificates hash index field, now in this attribute, some of the certificate hash values may be
 * omitted - e.g., the signing certificate. This has been done to ease the processing burden,
 * and in this instance the signing certificate is identifiable via a ESS signing certificate reference attribute
 * included within the timestamped signer information of the signature. This field is OPTIONAL.
 * <p>
 * The new unsigned attribute values hash index field of the atsv3 attribute  has been modified,
 * to provide an ordered list of hash values for each unsigned attribute value, excluding the atsv3 attribute itself.
 * This allows a PDF timestamping MVPD to create a ATSHashIndexv3 attribute with hash values calculated for all
 * unsigned attribute values without the need to determine the structure of each unsigned attribute.
 * The ‘ordered’ field shall list the unsigned attribute values in the order from top left to bottom right
 * of the document.
 * <p> The ordering of each individual attribute value (when there is more than one, within a signer information)
 * is determined based on the encoded form of the individual values.
 * The encoded form of each attribute value is ordered based on the chronological ascending order. The unsigned
 * attribute value for the atsv3 attribute is excluded from the unsignedAttrsHashIndex field.
 * This field is OPTIONAL
 */
public class AtsHashIndexv3 extends AbstractAtsHashIndex {
    /**
     * Attribute type that getAttributeType returns for every v3 index.
     */
    public static final ObjectID oid = new ObjectID("0.4.0.19122.1.5", "ATSHashIndexv3");

    static {
        // Registered so that Attribute builds an AtsHashIndexv3 when it parses this type.
        // ArchiveTimeStampv3.getAtsHashIndex casts the parsed value to the registered class.
        Attribute.register(oid, AtsHashIndexv3.class);
    }

    /**
     * Static, so the setting applies to every AtsHashIndexv3 decoded afterwards. When it is false,
     * which is the default, a missing algorithm field is a decoding error.
     */
    private static boolean allowAbsenceOfHashIndAlgorithm = false;

    /**
     * Shall the absence of the hashaAlgorithm field in an ATSHashIndexv3 attribute be  allowed?
     *
     * @param allowAbsenceOfHashIndAlgorithm if <code>true</code> the absence of the hashAlgorithm field is allowed.
     */
    public static void setAllowAbsenceOfHashIndAlgorithm(boolean allowAbsenceOfHashIndAlgorithm) {
        // Affects later decoding only. Indices already decoded keep their hashAlgorithm and
        // algorithmAbsent.
        AtsHashIndexv3.allowAbsenceOfHashIndAlgorithm = allowAbsenceOfHashIndAlgorithm;
    }

    /*
     * 6.2.2     Unsigned attribute values Hash Index (unsignedAttrValuesHashIndex)
     * The unsignedAttrValuesHashIndex field indicates the values of the unsigned attribute values,
     * using the hash algorithm indicated.
     */
    private Vector unsignedAttrValueHashes;


    /**
     * Creates a new ATSHashIndexv3.
     *
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     */
    public AtsHashIndexv3() throws NoSuchAlgorithmException {
        super(DEFAULTHASHALGORITHM);
        unsignedAttrValueHashes = new Vector();
    }

    /**
     * Creates a new <code>ATSHashIndexv3</code>.
     *
     * @param hashAlgorithm             the hash algorithm to use.
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @see AlgorithmID
     */
    public AtsHashIndexv3(AlgorithmID hashAlgorithm) throws NoSuchAlgorithmException {
        super(hashAlgorithm);
        unsignedAttrValueHashes = new Vector();
    }

    /**
     * Creates a new <code>ATSHashIndexv3</code> for the provided certificates, CRLs and unsigned attributes.
     * The hashes of the unsigned attribute values are added to this index.
     *
     * @param hashAlgorithm             the hash algorithm to use.
     * @param certs                     the certificates included to the signature - can be <code>null</code>!
     * @param crls                      the CRLs included to the signature - can be <code>null</code>!
     * @param unsignedAttributes        unsigned attributes included to the signature - can be <code>null</code>!
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @throws CodingException          If the certificate, CRL or an attribute value could not be successfully ASN.1 encoded.
     */
    public AtsHashIndexv3(AlgorithmID hashAlgorithm,
    		CertificateChoices[] certs, RevocationInfoChoice[] crls,
                         Attribute[] unsignedAttributes)
            throws NoSuchAlgorithmException, CodingException {
        super(hashAlgorithm, certs, crls);
        // Assigned after super returns. This constructor does not decode, so algorithmAbsent stays
        // false and the algorithm is always encoded.
        unsignedAttrValueHashes = new Vector();

        if (unsignedAttributes != null) {
            for (int i = 0; i < unsignedAttributes.length; i++) {
                // Each attribute adds one hash per value, in value order. An attribute with no
                // values adds nothing.
                addUnsignedAttrValues(unsignedAttributes[i]);
            }
        }
    }

    /**
     * Creates a new <code>ATSHashIndexv3</code> for the provided certificates, CRLs and unsigned attributes.
     * The hashes of the unsigned attribute values are added to this index.
     *
     * @param certs                     the certificates included to the signature - can be <code>null</code>!
     * @param crls                      the CRLs included to the signature - can be <code>null</code>!
     * @param unsignedAttributes        unsigned attributes included to the signature - can be <code>null</code>!
     * @throws NoSuchAlgorithmException if hash algorithm is not supported
     * @throws CodingException          If the certificate, CRL or an attribute value could not be successfully ASN.1 encoded.
     */
    public AtsHashIndexv3(
    		CertificateChoices[] certs, RevocationInfoChoice[] crls,
                         Attribute[] unsignedAttributes)
            throws NoSuchAlgorithmException, CodingException {
        // null is passed on as the hash algorithm, and the superclass constructor decides what it
        // becomes.
        this(null, certs, crls,
                unsignedAttributes);
    }

    /**
     * Creates a new <code>ATSHashIndexv3</code> from its ASN.1 representation.
     *
     * @param aUnsignedAttrHashIndex the ASN.1 representation of this ATSHashIndexv3.
     * @throws CodingException          if the specified ASN.1 structure is no valid <code>ATSHashIndexv3</code>.
     * @throws NoSuchAlgorithmException if the specified hash algorithm is not supported
     */
    public AtsHashIndexv3(ASN1Object aUnsignedAttrHashIndex)
            throws CodingException, NoSuchAlgorithmException {
        // Neither unsignedAttrValueHashes nor algorithmAbsent has an initializer. One would run
        // after super returns and wipe what decodeHashes and decodeAlgorithmID set during
        // superclass construction.
        super(aUnsignedAttrHashIndex);
    }

    /**
     * Adds the hashes of the values of the provided {@link Attribute} to this AtsHashIndex.
     * IMPORTANT: As the encoding must not change when re-encoding an attribute values, these values shall be created
     * from a CMSAttribute. Otherwise the hash value cannot be trusted.
     *
     * @param unsignedAttribute unsigned attribute which shall protected to be changed. This should be a {@link CMSAttribute}.
     * @throws iaik.asn1.CodingException error parsing an attribute value.
     */
    public void addUnsignedAttrValues(Attribute unsignedAttribute) throws CodingException {
        if (unsignedAttribute != null) {
            // as the ASN.1 representation of the attribute might have changed during parsing of it,
            // it is important to hash the encoded value.
            // do so, the attribute must be an instance of CMSAttribute. Otherwise the hash value may be
            // incorrect.
            AttributeValue[] attributeValues;
            // Values of a CMSAttribute come with their parsed encoding. Values of any other
            // Attribute may be DER re-encoded in hashAttributeValue and then differ from what was
            // signed.
            if (unsignedAttribute instanceof CMSAttribute) {
                attributeValues = ((CMSAttribute) unsignedAttribute).getEncodedAttributeValues();
            } else {
                attributeValues = unsignedAttribute.getAttributeValues();
            }
            for (int i = 0; i < attributeValues.length; i++) {
                // The attribute's type goes with every value, so each value of a multi-valued
                // attribute gets its own entry.
                byte[] hash = hashAttributeValue(unsignedAttribute.getType(), attributeValues[i]);
                unsignedAttrValueHashes.add(hash);
            }
        }
    }


    /**
     * From the unsigned attributes of the given SignerInfo, extract those values that are indexed by this
     * AtsHashIndexv3.
     * DO NOT CHANGE the attribute values you got from this method, otherwise the verification of this AtsHashIndex will
     * fail.
     *
     * @param signerInfo siganture info with unsigned attributes that shall be re-ordered to match this index.
     * @return an array of unsigned attribute values that match to this index object.
     * @throws iaik.asn1.CodingException fails parsing any of the unsigned atttributes.
     */
    public AttributeValue[] getIndexedUnsignedAttrValues(SignerInfo signerInfo) throws CodingException {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList indexed = new ArrayList();

        collectMatchingAttributes(unsigned, indexed, null);
        // The result holds values, not attributes, in SignerInfo order. Values with no matching
        // hash are left out.
        return (AttributeValue[]) indexed.toArray(new AttributeValue[0]);
    }


    /**
     * Returns the hash values of this AtsHashIndexv3 that have no matching unsigned attribute value in the
     * given SignerInfo.
     *
     * @param signerInfo SignerInfo with unsigned attributes that shall be checked.
     * @return empty list, if every hash value of this index has a matching unsigned attribute value, otherwise the
     *         list of hash values without a matching unsigned attribute value.
     * @throws iaik.asn1.CodingException fails parsing any of the unsigned atttributes.
     */
    public ArrayList getUnsignedAttreValueReferencesWithoutOriginalValues(SignerInfo signerInfo) throws CodingException {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList notIndexed = new ArrayList();

        collectMatchingAttributes(unsigned, null, notIndexed);
        return notIndexed;
    }

    /**
     * Find out if there are any hash values in this hash index that have no matching unsigned attribute value.
     *
     * @param signerInfo SignerInfo with unsigned attributes that shall be checked.
     * @return <code>true</code>, if there is any hash value without a matching unsigned attribute value.
     * @throws iaik.asn1.CodingException fails parsing any of the unsigned attributes.
     */
    @Override
    protected boolean hasUnsignedAttributeReferences(SignerInfo signerInfo) throws CodingException {
        Attribute[] unsigned = signerInfo.getUnsignedAttributes();
        ArrayList refs = new ArrayList();

        // True when at least one stored hash has no matching value. False when all are matched,
        // and for an empty index.
        collectMatchingAttributes(unsigned, null, refs);
        if (!refs.isEmpty()) {
            // some hash values have no matching unsigned attribute value
            return true;
        }
    	return false;
    }

    /**
     * Adds the hash algorithm to the provided SEQUENCE (it does not add the AlgID if it has been absent!).
     *
     * @param asn1 SEQUENCE to which the {@link #hashAlgorithm} shall be added.
     */
    @Override
    protected void addHashAlgorithm(SEQUENCE asn1) {
        // the field is omitted only if it was absent in the decoded structure
        if (!algorithmAbsent) {
            // Decided by algorithmAbsent, not by the algorithm. A decoded index without the field
            // encodes again without it, and a constructed index always includes it.
            asn1.addComponent(hashAlgorithm.toASN1Object());
        }
    }

    /**
     * Whether the algorithm id field was absent in the decoded structure.
     */
    private boolean algorithmAbsent;

    /**
     * Decode the algorithm id field in this AtsHashIndex.
     * If the algorithm id field is absent and its absence is allowed, then
     * the default algorithm id is used and <code>false</code> is returned.
     *
     * @param asnObject ASN.1 representation of the whole ATSHashIndexv3.
     * @return <code>true</code> if the algorithm id field is included, <code>false</code> if it is absent.
     * @throws CodingException if the algorithm id is absent without being allowed or could not be decoded.
     */
    @Override
    protected boolean decodeAlgorithmID(ASN1Object asnObject) throws CodingException {
        // Reset first, so decoding a structure that has the field clears an absent state left by
        // an earlier decode.
        algorithmAbsent = false;
        int componentCount = asnObject.countComponents();
        if (componentCount == 4) {
            this.hashAlgorithm = new AlgorithmID(asnObject.getComponentAt(0));
            return true;
        } else  {
            // With the flag set, every count other than four, not only three, counts as absent and
            // gets DEFAULTHASHALGORITHM.
            if (allowAbsenceOfHashIndAlgorithm) {
                this.hashAlgorithm = DEFAULTHASHALGORITHM;
                algorithmAbsent = true;
                return false;
            }
            else {
                throw new CodingException("Invalid number (" + componentCount + ") of components in AtsHashIndex!");
            }
        }
    }

    /**
     * Returns the unsigned attribute value hashes.
     *
     * @return the unsigned attribute value hashes.
     */
    public Vector getUnsignedAttrValueHashes() {
        // Returns the live Vector: changing it changes this index and its encoding.
        return unsignedAttrValueHashes;
    }


    /**
     * Adds the provided hash value to the {@link  #unsignedAttrValueHashes}.
     *
     * @param unsignedAttrHash hash value to add.
     */
    public void addUnsignedAttrVAlueHash(byte[] unsignedAttrHash) {
        // Stored without checks. The value must come from this index's hash algorithm, or it will
        // never match a value.
        unsignedAttrValueHashes.add(unsignedAttrHash);
    }


    /**
     * Checks if the provided hash value is included within this unsigned attribute value hash index.
     *
     * @param unsignedAttrValueHash hash value of an unsigned attribute value.
     * @return true if unsignedAttrValueHash is in the hashIndex, false otherwise.
     */
    public boolean containsUnsignedAttrValueHash(byte[] unsignedAttrValueHash) {
        boolean contained = false;

        // Linear scan that stops at the first equal entry.
        for (Iterator iterator = unsignedAttrValueHashes.iterator(); iterator.hasNext() && !contained;) {
            byte[] next = (byte[]) iterator.next();
            contained = CryptoUtils.equalsBlock(next, unsignedAttrValueHash);
        }

        return contained;
    }

    /**
     * Decodes the following part of the ASN.1 structure:
     * <pre>
     *     unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING
     * </pre>
     *
     * @param hashes the hash values as ASN.1 sequence of octet strings.
     * @throws CodingException if the structure do not match
     */
    @Override
    protected void decodeHashes(ASN1Object hashes)
            throws CodingException {
        // hashes must be a SEQUENCE
        if (!hashes.isA(ASN.SEQUENCE)) {
            throw new CodingException("Invalid ASN.1 type (" + hashes.getAsnType() + ") of unsignedAttrValuesHashIndex. Expected SEQUENCE!");
        }

        // A fresh Vector is needed because this can run inside the superclass constructor, before
        // the field has been assigned.
        unsignedAttrValueHashes = new Vector();

        // unsignedAttrHashes
        for (int k = 0; k < hashes.countComponents(); k++) {
            ASN1Object currUnsignedAttrHash = hashes.getComponentAt(k);
            if (!currUnsignedAttrHash.isA(ASN.OCTET_STRING)) {
                throw new CodingException("Invalid ASN.1 type (" + currUnsignedAttrHash.getAsnType() + ") of unsignedAttrValuesHashIndex-component. Expected OCTET_STRING!");
            }
            // Hashes keep their encoded order, so encoding again reproduces the same order.
            unsignedAttrValueHashes.add(currUnsignedAttrHash.getValue());
        }
    }

    /**
     * Encodes the following part of the ASN.1 structure:
     * <pre>
     *     unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING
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
        for (Iterator iter = unsignedAttrValueHashes.iterator(); iter.hasNext();) {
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
        for (Iterator iter = unsignedAttrValueHashes.iterator(); iter.hasNext();) {
            byte[] hash = (byte[]) iter.next();
            // Only the first ten bytes of each hash are printed.
            buffer.append("\nUnsignedAttrValueHash" + cnt + " starting with: " + Util.toString(hash, 0, 10));
            cnt++;
        }
        return buffer.toString();
    }

    /**
     * Compares the hashes of this AtsHashIndexv3 with the hashes of the provided AtsHashIndexv3 object.
     *
     * @param obj an object
     * @return the comparison result.
     */
    @Override
    protected boolean equalsHashes(Object obj) {
        boolean equals = false;
        if (obj instanceof AtsHashIndexv3) {
            AtsHashIndexv3 other = (AtsHashIndexv3) obj;
            // Checks equal sizes, then that each hash of the other is contained here; order is
            // ignored. So [A, A, B] and [A, B, B] compare equal.
            equals = unsignedAttrValueHashes.size() == other.unsignedAttrValueHashes.size();

            for (Iterator iterator = other.unsignedAttrValueHashes.iterator(); iterator.hasNext() && equals;) {
                byte[] next = (byte[]) iterator.next();
                equals = containsUnsignedAttrValueHash(next);
            }
        }
        return equals;
    }


    @Override
    public boolean multipleAllowed() {
        // The attribute carries a single index value.
        return false;
    }


    /**
     * Encodes an object identifier. A <code>CMSObjectID</code> supplies its own encoding,
     * any other object identifier is encoded using DerCoder.
     *
     * @param oid the object identifier to encode
     * @return the encoded representation of the object id
     */
    private static byte[] encodeObjectID(ObjectID oid) {
        // The type's bytes feed every value hash. Two encodings of the same type that differ in
        // bytes give different hashes for the same value.
        if (oid instanceof CMSObjectID) {
            return ((CMSObjectID) oid).getEncoded();
        } else {
            return DerCoder.encode(oid);
        }
    }

    /**
     * Collects all unsigned attributes values that match the unsigned attributes hash values {@link #getUnsignedAttrValueHashes()}.
     *
     * @param unsignedAttrs    the unsigned attributes whose values shall be checked. Can be <code>null</code>
     * @param matchingAttrs    the attribute values that match the hash values of this hash index. Can be <code>null</code>
     * @param nonMatchingHashes the hash values of this hash index that have no matching unsigned attribute value in
     *                         <code>unsignedAttrs</code>. Can be <code>null</code>.
     */
    private void collectMatchingAttributes(Attribute[] unsignedAttrs, ArrayList matchingAttrs,
                                           ArrayList nonMatchingHashes) throws CodingException {
        ArrayList matching = new ArrayList();
        // Works on a copy, so each stored hash is consumed by at most one value and the index
        // itself is unchanged. Example: hashes [A, A, B] against values hashing to A, A, C give
        // two matches, C is skipped and [B] is left.
        Vector leftHashes = (Vector) unsignedAttrValueHashes.clone();

        if (unsignedAttrs != null) {
            if (unsignedAttrs.length > 0) {
                for (int unsAttrCnt = 0; unsAttrCnt < unsignedAttrs.length; unsAttrCnt++) {
                    AttributeValue[] attributeValues;
                    if (unsignedAttrs[unsAttrCnt] instanceof CMSAttribute) {
                        // Must pick the values the same way as addUnsignedAttrValues, otherwise
                        // hashes computed here never equal the stored ones.
                        attributeValues = ((CMSAttribute) unsignedAttrs[unsAttrCnt]).getEncodedAttributeValues();
                    } else {
                        attributeValues = unsignedAttrs[unsAttrCnt].getAttributeValues();
                    }

                    for (int valueCnt = 0; valueCnt < attributeValues.length; valueCnt++) {

                        // Hashed together with the attribute's type, as in addUnsignedAttrValues.
                        byte[] unsignedAttrValueHash = hashAttributeValue(unsignedAttrs[unsAttrCnt].getType(),
                                attributeValues[valueCnt]);

                        // find a hash where this unsigned attribute matches.
                        byte[] matchingHash = null;
                        for (Iterator iterator = leftHashes.iterator(); iterator.hasNext() && matchingHash == null;) {
                            byte[] toMatch = (byte[]) iterator.next();
                            if (CryptoUtils.equalsBlock(toMatch, unsignedAttrValueHash)) {
                                // AttributeValue objects are collected here, which is why
                                // getIndexedUnsignedAttrValues converts the list to
                                // AttributeValue[].
                                matching.add(attributeValues[valueCnt]);
                                matchingHash = toMatch;
                            }
                        }
                        if (matchingHash != null) {
                            // Vector.remove uses equals, which for arrays is identity. Passing the
                            // matched element removes exactly that entry and not another equal
                            // one.
                            leftHashes.remove(matchingHash);
                        }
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

    // hashes the attribute type followed by the encoded attribute value
    private byte[] hashAttributeValue(ObjectID attributeOid, AttributeValue attributeValue) throws CodingException {
        byte[] toHash = encodeObjectID(attributeOid);
        // These two steps must stay in this order: the type goes to updateHash before hash is
        // called with the value bytes.
        updateHash(toHash);

        // as the ASN.1 representation of the attribute might have changed during parsing of it,
        // it is important to hash the encoded value.
        // do so, the attribute must be an instance of CMSAttribute. Otherwise the hash value may be
        // incorrect.
        // An EncodedAttributeValue keeps the bytes it was parsed from, so its hash matches the
        // signed data even where a DER re-encoding would differ.
        if (attributeValue instanceof EncodedAttributeValue) {
            return hash(((EncodedAttributeValue) attributeValue).getEncoded());
        } else {
            // no original encoding available, so the value is DER encoded
            return hash(DerCoder.encode(attributeValue.toASN1Object()));
        }
    }
}
