// Stand-in for IAIK-JCE's iaik.asn1.CodingException, which no registry here serves.
package iaik.asn1;

/**
 * An ASN.1 structure could not be encoded or decoded.
 */
public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
