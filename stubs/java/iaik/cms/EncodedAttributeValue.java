// Stand-in for IAIK-CMS's iaik.cms.EncodedAttributeValue, which no registry here serves: an
// attribute value kept as the bytes it was parsed from.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

public class EncodedAttributeValue extends AttributeValue {

    private final ObjectID type;
    private byte[] encoded;

    EncodedAttributeValue(ObjectID type, byte[] encoded) {
        this.type = type;
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public void decode(ASN1Object object) {
        encoded = DerCoder.encode(object);
    }

    @Override
    public ASN1Object toASN1Object() throws CodingException {
        return DerCoder.decode(encoded);
    }

    @Override
    public ObjectID getAttributeType() {
        return type;
    }
}
