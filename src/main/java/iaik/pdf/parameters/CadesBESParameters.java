package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * CAdES-BES parameters. On top of the inherited signed attributes, this adds a signing-time
 * attribute and an ESS signing-certificate attribute.
 */
public class CadesBESParameters extends CMSSignatureParameters {

    /**
     * Signature parameters for a CAdES-BES signature.
     */
    public CadesBESParameters() {
        super();
        this.setBes(true);
    }

    /**
     * Adds a Signature Policy Identifier.
     * @param signaturePolicyIdentifier Signature policy identifier that is added as signed attribute to the signer info when signing
     */
    public void addSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
        super.setSignaturePolicyIdentifier(signaturePolicyIdentifier);
    }

    /**
     * Adds signing time and certificate signer info attributes (ESS signing certificate or ESS Signing Certificate v2)
     * @param signedData PDF SignedData object, can be used to access the already added certificates
     * @param signerInfo Signer info that is going to sign the data
     * @param certificates Certificates that should be added to the list if globaly set certificates
     *
     * @return The signed signer info attributes
     * @throws CmsCadesException If the attributes could not be created
     */
    @Override
    public Vector getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] certificates) throws CmsCadesException {

        // Both the security and the encoding failures are wrapped into CmsCadesException, so
        // callers handle a single exception type.
        try {
            Vector attributes = super.getSignedSignerInfoAttributes(signedData, signerInfo, certificates);

            // Add the signing time signed attribute to the signer info
            attributes.add(new Attribute(new SigningTime()));

            // The attribute version follows the signer's digest algorithm. SHA-1 gets the original
            // ESS signing-certificate attribute, which carries SHA-1 certificate hashes only.
            // Every other digest gets version 2, which names its own hash algorithm.
            SigningCertificate signingCertAttr = null;
            if (signerInfo.getDigestAlgorithm().equals(AlgorithmID.sha1)) {
                // Use ESS Signing Certificate
                signingCertAttr = new SigningCertificate(certificates, false);
            } else {
                // Use ESS Signing Certificate v2
                signingCertAttr = new SigningCertificateV2(certificates, false);
            }

            // Both branches produce a SigningCertificate, so one Attribute wrapper serves either
            // version.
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
