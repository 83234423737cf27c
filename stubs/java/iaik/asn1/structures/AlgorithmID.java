// Stand-in for IAIK-JCE's iaik.asn1.structures.AlgorithmID, which no registry here serves: a
// digest algorithm identifier over BouncyCastle's AlgorithmIdentifier.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

public class AlgorithmID {

    /**
     * Only sha1 and sha256 exist as constants in this stub; IAIK-JCE's AlgorithmID has many more,
     * such as sha512.
     */
    public static final AlgorithmID sha1 = getAlgorithmID("SHA-1");
    public static final AlgorithmID sha256 = getAlgorithmID("SHA-256");

    private final AlgorithmIdentifier identifier;

    protected AlgorithmID(AlgorithmIdentifier identifier) {
        this.identifier = identifier;
    }

    public AlgorithmID(ASN1Object algorithm) throws CodingException {
        try {
            this.identifier = AlgorithmIdentifier.getInstance(algorithm.toBC());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not an AlgorithmIdentifier: " + e.getMessage());
        }
    }

    /**
     * The digest algorithm of that name ("SHA-256", "SHA256", "sha1", ...), or null if unknown.
     */
    public static AlgorithmID getAlgorithmID(String name) {
        try {
            AlgorithmIdentifier found = new DefaultDigestAlgorithmIdentifierFinder().find(name.toUpperCase());
            return found == null ? null : new AlgorithmID(found);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public ObjectID getAlgorithm() {
        return new ObjectID(identifier.getAlgorithm().getId(), getName());
    }

    public String getName() {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(identifier.getAlgorithm()).replaceFirst("^SHA(\\d)", "SHA-$1");
    }

    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(getName());
    }

    public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
        try {
            return MessageDigest.getInstance(getName(), provider);
        } catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmException("No provider " + provider);
        }
    }

    public ASN1Object toASN1Object() {
        return ASN1Object.fromBC(identifier);
    }

    /**
     * Equal when the algorithm identifiers are, whatever the parameters.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AlgorithmID && identifier.getAlgorithm().equals(((AlgorithmID) o).identifier.getAlgorithm());
    }

    @Override
    public int hashCode() {
        return identifier.getAlgorithm().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
