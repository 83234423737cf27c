package iaik.pdf.parameters;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.pdf.asn1objects.SignaturePolicyIdentifier;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * Parameters of a CMS signature: the signed attributes of its signer info.
 */
public class CMSSignatureParameters {

    private boolean bes;
    private SignaturePolicyIdentifier signaturePolicyIdentifier;

    public void setBes(boolean bes) {
        this.bes = bes;
    }

    protected void setSignaturePolicyIdentifier(SignaturePolicyIdentifier signaturePolicyIdentifier) {
        this.signaturePolicyIdentifier = signaturePolicyIdentifier;
    }

    /**
     * The signed attributes to add: a new list, holding the signature policy identifier if one
     * is set.
     *
     * @param signedData the SignedData being made
     * @param signerInfo the signer info that is going to sign
     * @param certificates the signer's certificate chain, the signer's first
     */
    public Vector getSignedSignerInfoAttributes(SignedDataStream signedData, SignerInfo signerInfo, X509Certificate[] certificates) throws CmsCadesException {
        Vector attributes = new Vector();
        if (signaturePolicyIdentifier != null) {
            try {
                attributes.add(new Attribute(signaturePolicyIdentifier));
            } catch (CodingException e) {
                throw new CmsCadesException("Signature policy identifier could not be encoded.", e);
            }
        }
        return attributes;
    }
}
