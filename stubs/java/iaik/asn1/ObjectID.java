// Stand-in for IAIK-JCE's iaik.asn1.ObjectID, which no registry here serves.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An object identifier with a readable name; equal when the identifiers are.
 */
public class ObjectID extends ASN1Object {

    private final String name;

    public ObjectID(String id, String name) {
        super(new ASN1ObjectIdentifier(id));
        this.name = name;
    }

    public String getID() {
        return ((ASN1ObjectIdentifier) toBC()).getId();
    }

    public String getName() {
        return name == null ? getID() : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID && getID().equals(((ObjectID) o).getID());
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
