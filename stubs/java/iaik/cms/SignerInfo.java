// Stand-in for IAIK-CMS's iaik.cms.SignerInfo, which no registry here serves: a signer info of a
// SignedData whose unsigned attributes can be added to; parsed ones keep their encodings.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;

public class SignerInfo {

    private final org.bouncycastle.asn1.cms.SignerInfo parsed;
    private final AlgorithmID digestAlgorithm;
    private final List<Attribute> unsignedAttributes = new ArrayList<>();

    /**
     * A signer info about to sign with that digest algorithm.
     */
    public SignerInfo(AlgorithmID digestAlgorithm) {
        this.parsed = null;
        this.digestAlgorithm = digestAlgorithm;
    }

    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo parsed) {
        this.parsed = parsed;
        this.digestAlgorithm = new CMSAlgorithmID(parsed.getDigestAlgorithm());
        if (parsed.getUnauthenticatedAttributes() != null) {
            for (ASN1Encodable attribute : parsed.getUnauthenticatedAttributes()) {
                unsignedAttributes.add(new CMSAttribute(org.bouncycastle.asn1.cms.Attribute.getInstance(attribute)));
            }
        }
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public AlgorithmID getSignatureAlgorithm() {
        return new CMSAlgorithmID(parsed.getDigestEncryptionAlgorithm());
    }

    public SignerIdentifier getSignerIdentifier() {
        return new SignerIdentifier(parsed.getSID());
    }

    /**
     * The unsigned attributes in order, or null if there are none.
     */
    public Attribute[] getUnsignedAttributes() {
        return unsignedAttributes.isEmpty() ? null : unsignedAttributes.toArray(new Attribute[0]);
    }

    /**
     * The unsigned attributes of that type, or null if there are none.
     */
    public Attribute[] getUnsignedAttributes(iaik.asn1.ObjectID type) {
        Attribute[] found = unsignedAttributes.stream().filter(a -> a.getType().equals(type)).toArray(Attribute[]::new);
        return found.length == 0 ? null : found;
    }

    public void addUnsignedAttribute(Attribute attribute) {
        unsignedAttributes.add(attribute);
    }

    public EncodedField getCMSVersion() {
        return new EncodedField(parsed.getVersion());
    }

    public EncodedField getSignerId() {
        return new EncodedField(parsed.getSID());
    }

    /**
     * The signed attributes with their [0] tag, as they stand in the signer info.
     */
    public EncodedField getSignedAttrs() {
        return new EncodedField(new DLTaggedObject(false, 0, parsed.getAuthenticatedAttributes()));
    }

    public EncodedField getSigValue() {
        return new EncodedField(parsed.getEncryptedDigest());
    }

    /**
     * The signer info with its current unsigned attributes.
     */
    org.bouncycastle.asn1.cms.SignerInfo toBC() throws IOException {
        ASN1EncodableVector unsigned = new ASN1EncodableVector();
        for (Attribute attribute : unsignedAttributes) {
            unsigned.add(attribute instanceof CMSAttribute ? ASN1Primitive.fromByteArray(((CMSAttribute) attribute).getEncoded())
                    : attribute.toASN1Object().toBC());
        }
        return new org.bouncycastle.asn1.cms.SignerInfo(parsed.getSID(), parsed.getDigestAlgorithm(), parsed.getAuthenticatedAttributes(),
                parsed.getDigestEncryptionAlgorithm(), parsed.getEncryptedDigest(), unsigned.size() == 0 ? null : new DLSet(unsigned));
    }

    /**
     * A field of the signer info, encoded as it stands there.
     */
    public static class EncodedField {
        private final ASN1Encodable field;

        EncodedField(ASN1Encodable field) {
            this.field = field;
        }

        public byte[] getEncoded() {
            try {
                return field.toASN1Primitive().getEncoded();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
