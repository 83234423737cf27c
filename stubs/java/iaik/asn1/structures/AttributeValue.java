// Stand-in for IAIK-JCE's iaik.asn1.structures.AttributeValue, which no registry here serves.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.Arrays;

/**
 * The value of an attribute of a registered type; subclasses have a no-argument constructor and
 * decode themselves.
 */
public abstract class AttributeValue {

    public abstract void decode(ASN1Object object) throws CodingException;

    public abstract ASN1Object toASN1Object() throws CodingException;

    public abstract ObjectID getAttributeType();

    public boolean multipleAllowed() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        try {
            return o instanceof AttributeValue && getAttributeType().equals(((AttributeValue) o).getAttributeType())
                    && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((AttributeValue) o).toASN1Object()));
        } catch (CodingException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getAttributeType().hashCode();
    }

    @Override
    public String toString() {
        return getAttributeType().getName();
    }
}
