// Stand-in for jsonld-common-java's JsonLDException, which no registry here serves.
package foundation.identity.jsonld;

/**
 * A JSON-LD document could not be processed.
 */
public class JsonLDException extends Exception {

    public JsonLDException(Throwable cause) {
        super(cause);
    }
}
