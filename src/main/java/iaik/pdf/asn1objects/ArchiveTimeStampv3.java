package iaik.pdf.asn1objects;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

/**
 * 6.2.3 ArchiveTimeStamp Attribute Version 3 (id-aa-ATSv3)
 * <p>
 * Version 3 of the atsv3 attribute provides ordered and unordered versions of the hashAlgID field for
 * v2 atsv3 attributes. Both versions of the atsv3 attribute present the definition shown in the ASN.1
 * Module below:
 * <pre>
 *
 * ATSv3 ::= TimeStampToken
 * </pre>
 * <p>
 * The TimeStampToken has a generic type specified in [RFC3852] sec 5.4.
 * Due to this, this class only wraps a TimeStampToken.
 * Within the timestamp token there must be a second mandatory attribute, namely an AtsHashIndex or
 * an AtsHashIndexv3.
 * An arbitrary number of certificate or revocation information v2 attributes may also be included within the
 * unsigned attributes of a TimeStampToken.
 * <p>
 * The timestamp information protected by the timestamp token also references a suitable
 * hashing algorithm for to be used to hash the timestamp of previous archive timestamp sets.
 * THe ordered and unordered field of the hashAlgID of an atsv3 attribute allows to
 * use a different hash algorithm for an atsv3 attribute within each different ATS Hash index v3 attribute.
 * <p>
 * The hash algorithm to use for hashing an archive timestamp set
 * is indicated within each individual atsv3 attribute. However, the requirement to
 * indicate this hash algorithm within each equivalent v2 attribute has been removed, with a default
 * hash algorithm now specified in place of requiring this field in all related v2 attributes. The MVPD shall use the
 * hash algorithm specified within the atsv3 attribute to obtain the hash index values. In making use of this
 * hash algorithm, the MVPD shall apply the full hash algorithm, rather than a modified version of the hash
 * algorithm obtained using the partial hash tree method.
 */
public class ArchiveTimeStampv3 extends AttributeValue {

    /**
     * Attribute type that getAttributeType returns for every instance of this class.
     */
    public static final ObjectID oid = new ObjectID("0.4.0.1733.2.4", "archiveTimeStampv3");

    // the hash algorithm used to hash the data
    public static final AlgorithmID DEFAULTHASHALGORITHM = AbstractAtsHashIndex.DEFAULTHASHALGORITHM;

    static {
        // Registering the type lets Attribute build an ArchiveTimeStampv3 when it parses an
        // attribute with this OID. It runs once, when the class is initialized.
        Attribute.register(oid, ArchiveTimeStampv3.class);
    }

    /**
     * Timestamp token referencing an atsv3
     */
    private ASN1Object timeStampToken;

    /**
     * This value is the hash of the data that is protected by this timestamp
     */
    private byte[] dataImprint;


    /**
     * Default constructor
     */
    public ArchiveTimeStampv3() {
    }

    /**
     * Create an archive time stamp  AttributeValue from its ASN.1 representation
     *
     * @param aATSTimeStampToken The ASN.1 representation of the attribute value.
     * @throws CodingException An error occurred during ASN.1 decoding the attribute value.
     */
    public ArchiveTimeStampv3(ASN1Object aATSTimeStampToken) throws CodingException {
        this();
        // decode only stores the object. A malformed token is therefore not found here but later,
        // when getTimeStampToken, getAtsHashIndex or verifyTimeStampToken parse it.
        decode(aATSTimeStampToken);
    }

    /**
     * Create an archive time stamp  AttributeValue from its ASN.1 representation
     *
     * @param aATSTimeStampToken The ASN.1 representation of the attribute value.
     * @param dataImprint        hash value of the data protected by this timestamp so it can be verified.
     *                           It is ok to pass <code>null</code> here, but then the embedded TstToken cannot be verified.
     * @throws CodingException An error occurred during ASN.1 decoding the attribute value.
     */
    public ArchiveTimeStampv3(ASN1Object aATSTimeStampToken, byte[] dataImprint) throws CodingException {
        this(aATSTimeStampToken);
        // The imprint is used only by verifyTimeStampToken. A null value is accepted here and
        // makes that method throw.
        this.dataImprint = dataImprint;
    }

    /***
     * Get the AtsHashIndex attribute from the unsigned attributes
     *
     * @return The ATSHashIndex attribute.
     * @throws CmsCadesException if the ATSHashIndex could not be extracted.
     */
    public AbstractAtsHashIndex getAtsHashIndex() throws CmsCadesException {
        try {
            // The token is parsed again on every call; nothing parsed is kept in this object.
            TimeStampToken timeStampToken = new TimeStampToken(this.timeStampToken);
            // Reading AtsHashIndex.oid and AtsHashIndexv3.oid initializes those classes and runs
            // their Attribute.register blocks. The cast at the end expects the value to be one of
            // these registered types.
            Attribute[] atsHashIndices = timeStampToken.getSignerInfo().getUnsignedAttributes(AtsHashIndex.oid);
            if (atsHashIndices == null || atsHashIndices.length == 0) {
                atsHashIndices = timeStampToken.getSignerInfo().getUnsignedAttributes(AtsHashIndexv3.oid);
                if (atsHashIndices == null || atsHashIndices.length == 0) {
                    throw new CmsCadesException("No AtsHashIndex included.");
                }
            } else {
                // A v1 index was found, so any v3 index beside it is rejected. Exactly one index
                // of exactly one kind is accepted.
                Attribute[] hashIndicesV3 = timeStampToken.getSignerInfo().getUnsignedAttributes(AtsHashIndexv3.oid);
                if (hashIndicesV3 != null && hashIndicesV3.length > 0) {
                    throw new CmsCadesException("Only one instance of AtsHashIndex or AtsHashIndexv3 shall be included");
                }
            }

            // Two attributes of the chosen kind are rejected too, e.g. two AtsHashIndexv3
            // attributes and no AtsHashIndex.
            if (atsHashIndices.length > 1) {
                throw new CmsCadesException("Only one instance of AtsHashIndex shall be included");
            }
            return (AbstractAtsHashIndex) atsHashIndices[0].getAttributeValue();
        } catch (CodingException e) {
            throw new CmsCadesException("AtsHashIndex could not be extracted.", e);
        } catch (CMSParsingException e) {
            throw new CmsCadesException("AtsHashIndex could not be extracted.", e);
        }
    }


    /**
     * Gets the time stamp token that is included within this attribute value.
     *
     * @return The enclosed timestamp token.
     * @throws CmsCadesException if parsing the timestamp token fails.
     */
    public TimeStampToken getTimeStampToken() throws CmsCadesException {
        try {
            return new TimeStampToken(timeStampToken);
        } catch (CMSException e) {
            throw new CmsCadesException("Time stamp token could not be parsed.", e);
        } catch (CodingException e) {
            throw new CmsCadesException("Time stamp token could not be parsed.", e);
        }
    }

    /**
     * Verifies the timestamp token (hashing the ATSHashIndex versus the MessageImprint within the
     * contained timestamp token of this attribute.).
     *
     * @param tsaPublicKey Certificate to use for verification of the timestamp token signature. This can be
     *                     {@code null}, then the TSA certificate must be included within the timestamp token.
     * @throws CmsCadesException       if something is wrong with the timestamp token, for example when it could not be parsed
     *                                 or refers to another hash value.
     * @throws TspVerificationException if the timestamp token signature could not be verified.
     */
    public void verifyTimeStampToken(X509Certificate tsaPublicKey) throws CmsCadesException, TspVerificationException {
        try {
            // Checked first, so a missing imprint fails before the token is parsed or its
            // signature is checked.
            if (dataImprint == null) {
                throw new CmsCadesException("Missing imprint of data protected by this timestamp.");
            }
            TimeStampToken timeStampToken = new TimeStampToken(this.timeStampToken);
            X509Certificate tsaCert = (X509Certificate) timeStampToken.getSigningCertificate();
            // At least one certificate is required. When both exist, the certificate passed in is
            // used and the one carried in the token is ignored.
            if (tsaCert == null && tsaPublicKey == null) {
                throw new CmsCadesException("TSA certificate not included to verify time stamp token!");
            }

            // verify the tst token
            if (tsaPublicKey != null) {
                // The signature is checked before the imprint. A token with a bad signature throws
                // TspVerificationException even if its imprint would also mismatch.
                timeStampToken.verifyTimeStampToken(tsaPublicKey);
            } else {
                timeStampToken.verifyTimeStampToken(tsaCert);
            }

            byte[]
                    tstHash =
                    timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage();

            // The hashed message must equal dataImprint byte for byte. The hash algorithm named in
            // the MessageImprint is not compared here.
            if (!CryptoUtils.equalsBlock(dataImprint, tstHash)) {
                throw new CmsCadesException("Invalid timestamp token: wrong MessageImprint value!");
            }
        } catch (CodingException e) {
            throw new CmsCadesException("Timestamp token could not be parsed", e);
        } catch (CMSParsingException e) {
            throw new CmsCadesException("Timestamp token could not be parsed", e);
        }
    }


    /**
     * Decode the ASN.1 representation of the attribute value.
     *
     * @param anAny the ASN.1 representation of the attribute value.
     * @throws CodingException if the argument could not be successfully ASN.1 decoded.
     */
    @Override
    public void decode(ASN1Object anAny) throws CodingException {
        // Kept as given, with no check that the object is a TimeStampToken.
        this.timeStampToken = anAny;
    }

    /**
     * Returns the ASN.1 representation of this attribute value.
     *
     * @return the ASN.1 representation of this attribute value.
     * @throws CodingException if this attribute value could not be successfully encoded.
     */
    @Override
    public ASN1Object toASN1Object() throws CodingException {
        // Only reached by a default-constructed instance that was never decoded.
        if (timeStampToken == null) {
            throw new NullPointerException("Missing time stamp token!");
        }
        return timeStampToken;
    }

    /**
     * Returns the object identifier of the CMS attribute value.
     *
     * @return the object identifier of the concrete CMS attribute value type.
     */
    public ObjectID getAttributeType() {
        return oid;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        StringBuffer asString = new StringBuffer();
        // A null token prints as "null".
        asString.append(timeStampToken);
        return asString.toString();
    }

    /**
     * Indicates whether this attribute value is equal to another.
     *
     * @param obj The attribute value to compare with this.
     * @return true, if equal, otherwise false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArchiveTimeStampv3)) {
            return false;
        }
        ArchiveTimeStampv3 other = (ArchiveTimeStampv3) obj;
        // Compares the DER encodings of the two tokens; dataImprint is ignored, so equal tokens
        // with different imprints are equal. Two undecoded instances are equal to each other and
        // never to a decoded one.
        if (this.timeStampToken != null && other.timeStampToken != null) {
            return CryptoUtils.equalsBlock(DerCoder.encode(this.timeStampToken), 
                    DerCoder.encode(other.timeStampToken));
        } else {
            return this.timeStampToken == null && other.timeStampToken == null;
        }
    }

    /**
     * The attribute carries a single timestamp token value.
     */
    @Override
    public boolean multipleAllowed() {
        return false;

    }

}
