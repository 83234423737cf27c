// Stand-in for uni-resolver-core's ResolutionException, which no registry here serves.
package uniresolver;

/**
 * A DID could not be resolved.
 */
public class ResolutionException extends Exception {

    public ResolutionException(String message) {
        super(message);
    }
}
