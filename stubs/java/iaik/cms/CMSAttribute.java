// Stand-in for IAIK-CMS's iaik.cms.CMSAttribute, which no registry here serves: an attribute
// parsed from a signer info that keeps its original encoding, so that hashes over it survive.
package iaik.cms;

import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encodable;

public class CMSAttribute extends Attribute {

    private final byte[] encoded;
    private final EncodedAttributeValue[] encodedValues;

    CMSAttribute(org.bouncycastle.asn1.cms.Attribute attribute) {
        super(attribute);
        try {
            encoded = attribute.getEncoded();
            ASN1Encodable[] values = attribute.getAttrValues().toArray();
            encodedValues = new EncodedAttributeValue[values.length];
            for (int i = 0; i < values.length; i++) {
                encodedValues[i] = new EncodedAttributeValue(getType(), values[i].toASN1Primitive().getEncoded());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public EncodedAttributeValue[] getEncodedAttributeValues() {
        return encodedValues.clone();
    }
}
