package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSObjectID;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateChoices;
import iaik.cms.OCSPRevocationInfo;
import iaik.cms.RevocationInfoChoice;
import iaik.cms.SignedData;
import iaik.cms.SignedDataInOutStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.cmscades.ArchiveTimestampEncodeListener;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Vector;

/**
 * Holds TSA settings and extra validation data for adding an archive timestamp (v3) to an existing
 * signer info. The extra certificates, CRLs and OCSP responses are written into the SignedData
 * before the imprint is computed, so the timestamp covers them.
 */
public class CadesLTAParameters {

    private String tsaUrl;

    private String tsaUsername;

    private String tsaPw;

    private String timestampDigestAlgorithm;

    private boolean useAtsHashIndexv3;

    /**
     * These package-visible vectors accumulate across calls. Nothing in this class removes
     * entries.
     */
    Vector certificates;

    Vector crls;

    Vector encodedCrls;

    Vector ocspResponses;

    /**
     * Signature parameters for a CAdES-LTA signature.
     *
     * @param tsaUrl URL of the TSA server
     * @param tsaUsername Username for TSA server, can be null
     * @param tsaPw Password for TSA server, can be null
     * @throws CmsCadesException If no TSA URL is given
     */
    public CadesLTAParameters(String tsaUrl, String tsaUsername, String tsaPw) throws CmsCadesException {
        this(tsaUrl, tsaUsername, tsaPw, null);
    }

    /**
     * Signature parameters for a CAdES-LTA signature.
     *
     * @param tsaUrl URL of the TSA server
     * @param tsaUsername Username for TSA server, can be null
     * @param tsaPw Password for TSA server, can be null
     * @param timestampDigestAlgorithm Algorithm used for creating the message imprint of the archive timestamp, if null the default archive timestamp hash algorithm is used
     * @throws CmsCadesException If no TSA URL is given
     */
    public CadesLTAParameters(String tsaUrl, String tsaUsername, String tsaPw, String timestampDigestAlgorithm)
            throws CmsCadesException {
        // A null or empty URL is rejected here, which is why getTsaUrl never returns null.
        if (tsaUrl == null || tsaUrl.equals("")) {
            throw new CmsCadesException("TSA URL must not be empty!");
        }

        this.tsaUrl = tsaUrl;
        this.tsaUsername = tsaUsername;
        this.tsaPw = tsaPw;
        this.timestampDigestAlgorithm = timestampDigestAlgorithm;

        this.certificates = new Vector();
        this.crls = new Vector();
        this.encodedCrls = new Vector();
        this.ocspResponses = new Vector();
        // AtsHashIndexv3 is the default. Call setUseAtsHashIndexv3(false) to get the older
        // AtsHashIndex structure.
        this.useAtsHashIndexv3 = true;

        // A null algorithm is replaced by the ArchiveTimeStampv3 default, as in
        // setTimestampDigestAlgorithm, so the field is never null.
        if (this.timestampDigestAlgorithm == null) {
            this.timestampDigestAlgorithm = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
        }
    }

    /**
     * If true, then AtsHashIndexv3 structure is used when creating the archive timestamp,
     * otherwise the AtsHashIndex structure.
     *
     * @param useAtsHashIndexv3 True if AtsHashIndexv3 structure should be used
     */
    public void setUseAtsHashIndexv3(boolean useAtsHashIndexv3) {
        this.useAtsHashIndexv3 = useAtsHashIndexv3;
    }

    /**
     * Get information if use of AtsHashIndexv3 is set for creation of archive timestamp.
     *
     * @return True if use is set, otherwise false
     */
    public boolean getUseAtsHashIndexv3() {
        return this.useAtsHashIndexv3;
    }

    /**
     * Adds the given optional certificates, CRLs and OCSP responses to the SignedData stream
     * that is signed in addArchiveTimeStamp() and are all covered by the timestamp.
     *
     * @param certs Optional certificates that should be added, can be null
     * @param crls Optional CRLs that should be added, can be null
     * @param ocspResponses Optional OCSP responses that should be added, can be null
     */
    public void addArchiveDetails(X509Certificate[] certs, X509CRL[] crls, OCSPResponse[] ocspResponses) {
        if (certs != null) {
            // Arrays are appended, never replacing earlier ones. Duplicates are kept because
            // Vector does not filter them.
            Collections.addAll(this.certificates, certs);
        }

        if (crls != null) {
            Collections.addAll(this.crls, crls);
        }

        if (ocspResponses != null) {
            Collections.addAll(this.ocspResponses, ocspResponses);
        }
    }

    /**
     * Adds the given DER encoded CRLs to the SignedData stream that is signed in addArchiveTimeStamp() and are all covered by the timestamp.
     *
     * @param encodedCrls Optional DER encoded CRLs that should be added
     */
    public void addEncodedCrl(byte[] encodedCrls) {
        // Unlike addArchiveDetails, there is no null check here. Each call appends exactly one
        // entry.
        this.encodedCrls.add(encodedCrls);
    }

    /**
     * Gets the optional certificates that are added to the SignedData stream.
     *
     * @return The optional certificates, can be empty
     */
    public X509Certificate[] getCertificates() {
        // The typed array argument makes the cast valid. Each call returns a new array, so
        // changing it leaves the stored list untouched.
        return (X509Certificate[]) this.certificates.toArray(new X509Certificate[0]);
    }

    /**
     * Gets the optional CRLs that are added to the SignedData stream.
     *
     * @return The optional CRLs, can be empty
     */
    public X509CRL[] getCrls() {
        return (X509CRL[]) this.crls.toArray(new X509CRL[0]);
    }

    /**
     * Gets the DER encoded CRLs that are added to the SignedData stream.
     *
     * @return The DER encoded CRLs, can be empty
     */
    public byte[][] getEncodedCrls() {
        return (byte[][]) this.encodedCrls.toArray(new byte[0][]);
    }

    /**
     * Gets the optional OCSP responses that are added to the SignedData stream.
     *
     * @return The optional OCSP responses, can be empty
     */
    public OCSPResponse[] getOcspResponses() {
        return (OCSPResponse[]) this.ocspResponses.toArray(new OCSPResponse[0]);
    }

    /**
     * Sets the digest algorithm that is used for creating the archive timestamp.
     *
     * @param timestampDigestAlgorithm for creating the archive timestamp
     */
    public void setTimestampDigestAlgorithm(String timestampDigestAlgorithm) {
        this.timestampDigestAlgorithm = timestampDigestAlgorithm;
        if (this.timestampDigestAlgorithm == null) {
            this.timestampDigestAlgorithm = ArchiveTimeStampv3.DEFAULTHASHALGORITHM.getName();
        }
    }

    /**
     * Gets the digest algorithm that is used for creating the archive timestamp.
     *
     * @return Digest algorithm for creating the archive timestamp
     */
    public String getTimestampDigestAlgorithm() {
        return this.timestampDigestAlgorithm;
    }

    /**
     * Gets the TSA URL.
     *
     * @return TSA URL, is never null
     */
    public String getTsaUrl() {
        return tsaUrl;
    }

    /**
     * Gets the TSA username.
     *
     * @return TSA username, can be null
     */
    public String getTsaUsername() {
        return tsaUsername;
    }

    /**
     * Gets the TSA password.
     *
     * @return TSA password, can be null
     */
    public String getTsaPw() {
        return tsaPw;
    }

    /**
     * Adds the values of the optional fields set with addArchiveDetails() to the SignedData stream.
     * Creates a timestamp from the concatenation of the timestamp digest of the optional values and
     * adds an archive timestamp to the signer info.
     *
     * @param signedDataStream The SignedDataStream for which an archive timestamp is added
     * @param signerInfo signer info of the master signature
     * @throws CmsCadesException If the timestamp could not be obtained from given TSA URL
     * @throws NoSuchAlgorithmException If the timestamp digest algorithm is not supported
     */
    public void addArchiveTimeStamp(SignedDataStream signedDataStream, SignerInfo signerInfo)
            throws CmsCadesException, NoSuchAlgorithmException
    {
        //
        // Add the optional values (certificates, crls, OCSP responses) to the SignedData stream.
        signedDataStream.addCertificates(this.getCertificates());
        // This must happen before the hash index is built below. The index reads the certificate
        // set and the revocation choices back from the stream.
        signedDataStream.addCRLs(this.getCrls());
        try {
            OCSPResponse[] ocspResponses = this.getOcspResponses();
            byte[][] encodedCrls = this.getEncodedCrls();
            RevocationInfoChoice[] revocationInfoChoices;
            // OCSP responses fill the first slots and encoded CRLs follow at offset n. For
            // example, 2 responses and 3 CRLs give length 5, with the CRLs at indices 2, 3 and 4.
            revocationInfoChoices = new RevocationInfoChoice[ocspResponses.length + encodedCrls.length];

            // Add OCSP responses
            for (int i = 0; i < ocspResponses.length; i++) {
                OCSPRevocationInfo ocspRevocationInfo = new OCSPRevocationInfo(ocspResponses[i]);
                revocationInfoChoices[i] = new RevocationInfoChoice(ocspRevocationInfo);
            }

            int offset = ocspResponses.length;

            // Add CRLs
            for (int j = 0; j < encodedCrls.length; j++) {
                revocationInfoChoices[offset + j] = new RevocationInfoChoice(encodedCrls[j]);
            }

            signedDataStream.getRevocationInfoChoices().addRevocationInfoChoices(revocationInfoChoices);
        } catch (CodingException e) {
            throw new CmsCadesException("Could not add OCSP Responses.", e);
        } catch (CMSParsingException e) {
            throw new CmsCadesException("Could not add encoded CRL.", e);
        }

        TimeStampToken timeStampToken = null;

        // The algorithm name is resolved before any branching, so an unknown name throws before
        // the TSA is contacted.
        AlgorithmID digestAlgorithm = AlgorithmID.getAlgorithmID(this.timestampDigestAlgorithm);
        if (digestAlgorithm == null) {
            throw new NoSuchAlgorithmException("Archive timestamp digest algorithm " + this.timestampDigestAlgorithm + " unknown.");
        }

        // For these two stream types the timestamp is requested right here. For any other
        // SignedDataStream the work is deferred to an ArchiveTimestampEncodeListener, which runs
        // during encoding.
        if (signedDataStream instanceof SignedDataInOutStream || signedDataStream instanceof SignedData) {
            // SignedDataInOutStream and SignedData: the archive timestamp is added directly

            if (signedDataStream instanceof SignedData) {
                // Only SignedData gets the timestamp digest algorithm registered in this branch.
                signedDataStream.addDigestAlgorithm(digestAlgorithm);
            }

            CertificateChoices[] certificateChoices = signedDataStream.getCertificateSet().getCertificateChoices();

            try {
                ArchiveTimeStampv3 ats;
                // The hash index covers only the unsigned attributes present at this moment. An
                // unsigned attribute added later is not indexed by this timestamp.
                Attribute[] unsignedAttributes = signerInfo.getUnsignedAttributes();
                AbstractAtsHashIndex atsHashIndex;
                if (this.useAtsHashIndexv3) {
                    atsHashIndex = new AtsHashIndexv3(digestAlgorithm,
                            certificateChoices,
                            signedDataStream.getRevocationInfoChoices().getRevocationInfoChoices(),
                            unsignedAttributes);
                } else {
                    atsHashIndex = new AtsHashIndex(digestAlgorithm,
                            certificateChoices,
                            signedDataStream.getRevocationInfoChoices().getRevocationInfoChoices(),
                            unsignedAttributes);
                }

                // Calculate the timestamp imprint
                byte[] encodedAtsHashIndex = DerCoder.encode(atsHashIndex.toASN1Object());
                // The imprint, the hash index and the TSA request all use the same digest
                // algorithm.
                byte[] messageImprint = calculateArchiveTimestampImprint(signedDataStream, signerInfo, digestAlgorithm, encodedAtsHashIndex);

                // Get the timestamp
                timeStampToken = TimeStampTokenUtil.getTimeStampToken(messageImprint, this.timestampDigestAlgorithm,
                        this.tsaUrl, this.tsaUsername, this.tsaPw);

                //Add the hash index attribute to the archive timestamp

                Attribute atsHashIndexAttribute = new Attribute(atsHashIndex);
                // The index is added as an unsigned attribute of the timestamp's own signer info.
                // That leaves the TSA's signature over its signed attributes valid.
                timeStampToken.getSignerInfo().addUnsignedAttribute(atsHashIndexAttribute);

                // Wrap it in a ArchiveTimeStamp object
                ats = new ArchiveTimeStampv3(timeStampToken.toASN1Object());

                // Add to unsigned attributes
                Attribute archiveTimeStampAttribute = new Attribute(ats);
                // The archive timestamp is appended after the attributes that its hash index
                // already lists.
                signerInfo.addUnsignedAttribute(archiveTimeStampAttribute);
            } catch (TspVerificationException ex) {
                throw new CmsCadesException("Timestamp received from given URL could not be verified.", ex);
            } catch (CodingException ex) {
                throw new CmsCadesException("Archive timestamp attribute could not be created.", ex);
            } catch (CMSException ex) {
                throw new CmsCadesException("Timestamp token could not be encoded.", ex);
            }
        } else {
            // other SignedDataStream implementations
            // the archive timestamp is added by the encode listener
            signedDataStream.addSDSEncodeListener(new ArchiveTimestampEncodeListener(this, signerInfo.getSignerIdentifier()));
            // The digest algorithm is registered so the stream also digests the content with it.
            // calculateArchiveTimestampImprint reads that digest back.
            signedDataStream.addDigestAlgorithm(digestAlgorithm);
        }
    }

    /**
     * Digests one concatenation in a fixed order: content type, content digest, signer version,
     * signer id, digest algorithm, signed attributes, signature algorithm, signature value and
     * hash index. A verifier must rebuild the same sequence, so the order must not change.
     */
    public static byte[] calculateArchiveTimestampImprint(SignedDataStream signedDataStream, SignerInfo signerInfo, AlgorithmID digestAlgorithm, byte[] encodedAtsHashIndex)
            throws NoSuchAlgorithmException, CodingException
    {
        MessageDigest md;
        try {
            // The IAIK provider is preferred, with a fallback to any installed provider.
            md = digestAlgorithm.getMessageDigestInstance("IAIK");
        }
        catch (NoSuchAlgorithmException e) {
            md = digestAlgorithm.getMessageDigestInstance();
        }

        md.update(encodeObjectId(signedDataStream.getEncapsulatedContentType()));
        // This is the content digest under the timestamp algorithm, not under the signer's digest
        // algorithm.
        md.update(signedDataStream.getMessageDigest(digestAlgorithm));
        md.update(signerInfo.getCMSVersion().getEncoded());
        md.update(signerInfo.getSignerId().getEncoded());
        md.update(encodeAlgorithmId(signerInfo.getDigestAlgorithm()));
        md.update(signerInfo.getSignedAttrs().getEncoded());

        md.update(encodeAlgorithmId(signerInfo.getSignatureAlgorithm()));
        md.update(signerInfo.getSigValue().getEncoded());

        md.update(encodedAtsHashIndex);

        return md.digest();
    }

    /**
     * CMS-specific types supply their own encoding, and everything else is DER-encoded directly.
     */
    private static byte[] encodeObjectId(ObjectID objectId) {
        if (objectId instanceof CMSObjectID) {
            return ((CMSObjectID) objectId).getEncoded();
        } else {
            return DerCoder.encode(objectId);
        }
    }

    private static byte[] encodeAlgorithmId(AlgorithmID algId) {
        if (algId instanceof CMSAlgorithmID) {
            return ((CMSAlgorithmID) algId).getEncoded();
        } else {
            return DerCoder.encode(algId.toASN1Object());
        }
    }
}
