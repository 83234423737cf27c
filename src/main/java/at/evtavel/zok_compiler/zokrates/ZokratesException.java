/*
 * Checked exception for this package's failures, built from a message or wrapping a cause.
 */
package at.evtavel.zok_compiler.zokrates;

public class ZokratesException extends Exception {
    public ZokratesException(String s) {
        super(s);
    }

    public ZokratesException(Exception e) {
        super(e);
    }
}
