package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.signature.Constants;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * PAdES-BES parameters with the ETSI.CAdES.detached sub filter. Only the ESS signing-certificate
 * attribute is added; unlike CadesBESParameters, no signing-time attribute is added here.
 */
public class PadesBESParameters extends PdfSignatureParameters {

    /**
     * Signature parameters for a PAdES-BES signature.
     * Dictionary Entry:  ETSI.CAdES.detached
     */
    public PadesBESParameters() {
        super();
        this.setSubFilter(Constants.SubFilter.ETSI_CADES_DETACHED);
        this.setBes(true);
    }

    /**
     * Adds the signing certificate signer info attribute (ESS signing certificate or ESS Signing Certificate v2)
     * @param signedData PDF SignedData object, can be used to access the already added certificates
     * @param signerInfo Signer info that is going to sign the data
     * @param certificates Certificates that should be added to the list if globaly set certificates
     *
     * @return The signed signer info attributes
     * @throws CmsCadesException If the attributes could not be created
     */
    @Override
    public Vector getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] certificates) throws CmsCadesException {

        // Both failure kinds are wrapped into CmsCadesException with distinct messages.
        try {
            Vector attributes = super.getSignedSignerInfoAttributes(signedData, signerInfo, certificates);

            SigningCertificate signingCertAttr = null;

            // SHA-1 signers get the original ESS signing-certificate attribute, which holds SHA-1
            // certificate hashes only. Any other digest gets version 2.
            if (signerInfo.getDigestAlgorithm().equals(AlgorithmID.sha1)) {
                // Use ESS Signing Certificate
                signingCertAttr = new SigningCertificate(certificates);
            } else {
                // Use ESS Signing Certificate v2
                signingCertAttr = new SigningCertificateV2(certificates);
            }

            // Both branches produce a SigningCertificate, so the same Attribute wrapper applies.
            Attribute signingCertificateAttr = new Attribute(signingCertAttr);
            attributes.add(signingCertificateAttr);

            return attributes;
        } catch (GeneralSecurityException e) {
            throw new CmsCadesException("Could not add signing certificate attribute for given certificate chain.", e);
        } catch (CodingException e) {
            throw new CmsCadesException("Attribute could not be created.", e);
        }
    }
}
