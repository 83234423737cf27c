/*
 * Hooks into SignedDataStream encoding once the signatures exist and finds the signer info whose
 * identifier matches. It builds an ATS hash index over the certificates, the revocation
 * information and that signer's unsigned attributes, then derives the message imprint from the
 * index. A time-stamp token is fetched from the configured TSA, the index is attached to the
 * token, and the token is attached to the signer info as an archive time-stamp v3. Each checked
 * failure in these steps surfaces as a CMSException.
 */
package iaik.pdf.cmscades;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SDSEncodeListener;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerIdentifier;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.AbstractAtsHashIndex;
import iaik.pdf.asn1objects.ArchiveTimeStampv3;
import iaik.pdf.asn1objects.AtsHashIndex;
import iaik.pdf.asn1objects.AtsHashIndexv3;
import iaik.pdf.parameters.CadesLTAParameters;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.security.NoSuchAlgorithmException;

/**
 * Adds an archive time-stamp v3 to one signer info of a SignedDataStream while it is encoded,
 * once the signature value exists, with the settings of the CadesLTAParameters.
 */
public class ArchiveTimestampEncodeListener extends SDSEncodeListener {

    private final CadesLTAParameters params;
    /**
     * Selects which signer info of the SignedData receives the archive time-stamp.
     */
    private final SignerIdentifier signerId;

    public ArchiveTimestampEncodeListener(CadesLTAParameters params, SignerIdentifier signerId) {
        this.params = params;
        this.signerId = signerId;
    }

    @Override
    public void afterComputeSignature(SignedDataStream signedData) throws CMSException {
        for (SignerInfo signerInfo : signedData.getSignerInfos()) {
            // Only the first matching signer info is stamped; the others are left unchanged.
            if (signerId.equals(signerInfo.getSignerIdentifier())) {
                addArchiveTimeStamp(signedData, signerInfo);
                return;
            }
        }
        throw new CMSException("No signer info for the archive time-stamp");
    }

    private void addArchiveTimeStamp(SignedDataStream signedData, SignerInfo signerInfo) throws CMSException {
        try {
            AlgorithmID digestAlgorithm = AlgorithmID.getAlgorithmID(params.getTimestampDigestAlgorithm());
            // getAlgorithmID gives null for an unknown name, which is routed into the same
            // CMSException path as other algorithm failures.
            if (digestAlgorithm == null) {
                throw new NoSuchAlgorithmException("Unknown digest algorithm " + params.getTimestampDigestAlgorithm());
            }
            // The parameters choose between the v3 index and the older form. Both take the same
            // four inputs, read before the new attribute is added.
            AbstractAtsHashIndex atsHashIndex = params.getUseAtsHashIndexv3()
                    ? new AtsHashIndexv3(digestAlgorithm, signedData.getCertificateSet().getCertificateChoices(),
                            signedData.getRevocationInfoChoices().getRevocationInfoChoices(), signerInfo.getUnsignedAttributes())
                    : new AtsHashIndex(digestAlgorithm, signedData.getCertificateSet().getCertificateChoices(),
                            signedData.getRevocationInfoChoices().getRevocationInfoChoices(), signerInfo.getUnsignedAttributes());
            // The imprint covers the DER encoding of the index, so the index must be complete
            // before the token is requested.
            byte[] messageImprint = CadesLTAParameters.calculateArchiveTimestampImprint(signedData, signerInfo, digestAlgorithm,
                    DerCoder.encode(atsHashIndex.toASN1Object()));
            TimeStampToken timeStampToken = TimeStampTokenUtil.getTimeStampToken(messageImprint, params.getTimestampDigestAlgorithm(),
                    params.getTsaUrl(), params.getTsaUsername(), params.getTsaPw());
            // The index goes into the token's own signer info as an unsigned attribute, which the
            // TSA's signature does not cover.
            timeStampToken.getSignerInfo().addUnsignedAttribute(new Attribute(atsHashIndex));
            // The archive time-stamp is appended last, so neither the index nor the imprint
            // includes it.
            signerInfo.addUnsignedAttribute(new Attribute(new ArchiveTimeStampv3(timeStampToken.toASN1Object())));
        } catch (NoSuchAlgorithmException | CodingException | CmsCadesException | TspVerificationException e) {
            // The four checked exception types are folded into the one type that
            // afterComputeSignature declares, keeping only their message text.
            throw new CMSException("Archive time-stamp could not be added: " + e.getMessage());
        }
    }
}
