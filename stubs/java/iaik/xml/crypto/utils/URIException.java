// Stand-in for XSECT's iaik.xml.crypto.utils.URIException, which no registry here serves.
package iaik.xml.crypto.utils;

/**
 * A string that is no URI reference.
 */
public class URIException extends Exception {

    public URIException(String message) {
        super(message);
    }
}
