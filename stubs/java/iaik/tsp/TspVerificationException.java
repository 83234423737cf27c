// Stand-in for IAIK-TSP's iaik.tsp.TspVerificationException, which no registry here serves.
package iaik.tsp;

/**
 * A time-stamp response or token did not verify.
 */
public class TspVerificationException extends Exception {

    public TspVerificationException(String message) {
        super(message);
    }
}
