// Stand-in for IAIK-JCE's iaik.asn1.structures.Attribute, which no registry here serves: an
// attribute type with its values, decoded through the classes registered for the types.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute {

    private static final Map<ObjectID, Class<? extends AttributeValue>> registry = new ConcurrentHashMap<>();

    private final ObjectID type;
    private final List<ASN1Object> values = new ArrayList<>();

    /**
     * Values of this type are decoded as instances of valueClass.
     */
    public static void register(ObjectID type, Class<? extends AttributeValue> valueClass) {
        registry.put(type, valueClass);
    }

    public Attribute(AttributeValue value) throws CodingException {
        this.type = value.getAttributeType();
        this.values.add(value.toASN1Object());
    }

    /**
     * From a BouncyCastle attribute (type and SET of values).
     */
    protected Attribute(org.bouncycastle.asn1.cms.Attribute attribute) {
        this.type = new ObjectID(attribute.getAttrType().getId(), null);
        for (org.bouncycastle.asn1.ASN1Encodable value : attribute.getAttrValues()) {
            values.add(ASN1Object.fromBC(value));
        }
    }

    public ObjectID getType() {
        return type;
    }

    public AttributeValue getAttributeValue() throws CodingException {
        return values.isEmpty() ? null : decode(values.get(0));
    }

    public AttributeValue[] getAttributeValues() throws CodingException {
        AttributeValue[] result = new AttributeValue[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = decode(values.get(i));
        }
        return result;
    }

    private AttributeValue decode(ASN1Object value) throws CodingException {
        Class<? extends AttributeValue> valueClass = registry.get(type);
        if (valueClass == null) {
            return new EncodedValue(type, value);
        }
        try {
            return valueClass.getConstructor(ASN1Object.class).newInstance(value);
        } catch (NoSuchMethodException e) {
            try {
                AttributeValue decoded = valueClass.getConstructor().newInstance();
                decoded.decode(value);
                return decoded;
            } catch (ReflectiveOperationException f) {
                throw new CodingException("Cannot decode " + type + ": " + f);
            }
        } catch (ReflectiveOperationException e) {
            throw new CodingException("Cannot decode " + type + ": " + e);
        }
    }

    public ASN1Object toASN1Object() {
        ASN1EncodableVector set = new ASN1EncodableVector();
        values.forEach(v -> set.add(v.toBC()));
        return ASN1Object.fromBC(new org.bouncycastle.asn1.cms.Attribute(new ASN1ObjectIdentifier(type.getID()), new DERSet(set)));
    }

    /**
     * A value of a type no class is registered for, kept as it was encoded.
     */
    private static final class EncodedValue extends AttributeValue {
        private final ObjectID type;
        private ASN1Object value;

        EncodedValue(ObjectID type, ASN1Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public void decode(ASN1Object object) {
            value = object;
        }

        @Override
        public ASN1Object toASN1Object() {
            return value;
        }

        @Override
        public ObjectID getAttributeType() {
            return type;
        }
    }
}
