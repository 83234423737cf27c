// Stand-in for IAIK-JCE's iaik.asn1.OCTET_STRING, which no registry here serves.
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

    public OCTET_STRING(byte[] value) {
        super(new DEROctetString(value));
    }
}
