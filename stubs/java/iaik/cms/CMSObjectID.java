// Stand-in for IAIK-CMS's iaik.cms.CMSObjectID, which no registry here serves: an object
// identifier that keeps the encoding it was parsed from.
package iaik.cms;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class CMSObjectID extends ObjectID {

    private final byte[] encoded;

    CMSObjectID(ASN1ObjectIdentifier oid) {
        super(oid.getId(), null);
        try {
            this.encoded = oid.getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
