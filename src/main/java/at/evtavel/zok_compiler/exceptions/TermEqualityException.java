/*
 * Checked exception outside the HornFailedException hierarchy, declared by
 * BuiltInPredicate.execute.
 */
package at.evtavel.zok_compiler.exceptions;

public class TermEqualityException extends Exception {
    public TermEqualityException(final String msg) {
        super(msg);
    }
}
