// Stand-in for IAIK-CMS's iaik.cms.CMSAlgorithmID, which no registry here serves: an algorithm
// identifier that keeps the encoding it was parsed from.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CMSAlgorithmID extends AlgorithmID {

    private final byte[] encoded;

    CMSAlgorithmID(AlgorithmIdentifier identifier) {
        super(identifier);
        try {
            this.encoded = identifier.getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
