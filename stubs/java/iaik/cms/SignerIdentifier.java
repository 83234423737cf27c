// Stand-in for IAIK-CMS's iaik.cms.SignerIdentifier, which no registry here serves: the issuer
// and serial or subject key identifier naming a signer; equal when the encodings are.
package iaik.cms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class SignerIdentifier {

    private final byte[] encoded;

    SignerIdentifier(org.bouncycastle.asn1.cms.SignerIdentifier identifier) {
        try {
            this.encoded = identifier.getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignerIdentifier && Arrays.equals(encoded, ((SignerIdentifier) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
