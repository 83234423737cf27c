// Stand-in for IAIK-JCE's iaik.asn1.ASN1Object, which no registry here serves: an ASN.1 value
// held as a BouncyCastle ASN1Primitive.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.util.ASN1Dump;

public class ASN1Object {

    private final ASN1Primitive primitive;

    protected ASN1Object(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    /**
     * Wraps a BouncyCastle value as the matching class of this package.
     */
    public static ASN1Object fromBC(ASN1Encodable value) {
        ASN1Primitive primitive = value.toASN1Primitive();
        if (primitive instanceof ASN1ObjectIdentifier) {
            return new ObjectID(((ASN1ObjectIdentifier) primitive).getId(), null);
        }
        if (primitive instanceof ASN1OctetString) {
            return new OCTET_STRING(((ASN1OctetString) primitive).getOctets());
        }
        if (primitive instanceof ASN1Sequence) {
            SEQUENCE sequence = new SEQUENCE();
            for (ASN1Encodable component : (ASN1Sequence) primitive) {
                sequence.addComponent(fromBC(component));
            }
            return sequence;
        }
        // Any other value, including SET and INTEGER, stays a plain ASN1Object in this stub,
        // whereas IAIK-JCE decodes such values into its own classes like SET and INTEGER.
        return new ASN1Object(primitive);
    }

    public ASN1Primitive toBC() {
        return primitive;
    }

    public ASN getAsnType() {
        ASN1Primitive p = toBC();
        if (p instanceof ASN1Sequence) {
            return ASN.SEQUENCE;
        }
        if (p instanceof ASN1Set) {
            return ASN.SET;
        }
        if (p instanceof ASN1OctetString) {
            return ASN.OCTET_STRING;
        }
        return p instanceof ASN1ObjectIdentifier ? ASN.OBJECT_ID : ASN.OTHER;
    }

    public boolean isA(ASN type) {
        return getAsnType() == type;
    }

    /**
     * The number of components of a SEQUENCE or SET; 0 for any other value.
     */
    public int countComponents() {
        ASN1Primitive p = toBC();
        if (p instanceof ASN1Sequence) {
            return ((ASN1Sequence) p).size();
        }
        return p instanceof ASN1Set ? ((ASN1Set) p).size() : 0;
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        ASN1Primitive p = toBC();
        if (index < 0 || index >= countComponents()) {
            throw new CodingException("No component " + index + " in " + getAsnType());
        }
        return fromBC(p instanceof ASN1Sequence ? ((ASN1Sequence) p).getObjectAt(index) : ((ASN1Set) p).getObjectAt(index));
    }

    /**
     * The bytes of an OCTET STRING, the dotted form of an OBJECT IDENTIFIER, else the BouncyCastle
     * value.
     */
    public Object getValue() {
        ASN1Primitive p = toBC();
        if (p instanceof ASN1OctetString) {
            return ((ASN1OctetString) p).getOctets();
        }
        return p instanceof ASN1ObjectIdentifier ? ((ASN1ObjectIdentifier) p).getId() : p;
    }

    @Override
    public String toString() {
        return ASN1Dump.dumpAsString(toBC());
    }
}
