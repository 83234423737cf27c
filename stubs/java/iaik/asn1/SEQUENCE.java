// Stand-in for IAIK-JCE's iaik.asn1.SEQUENCE, which no registry here serves.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * A SEQUENCE that components are added to.
 */
public class SEQUENCE extends ASN1Object {

    private final List<ASN1Object> components = new ArrayList<>();

    public SEQUENCE() {
        super(null);
    }

    public void addComponent(ASN1Object component) {
        components.add(component);
    }

    @Override
    public ASN1Primitive toBC() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        components.forEach(c -> vector.add(c.toBC()));
        return new DERSequence(vector);
    }
}
