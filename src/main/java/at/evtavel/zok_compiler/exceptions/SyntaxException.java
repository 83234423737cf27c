/*
 * HornFailedException subtype for syntax failures that forwards its message unchanged.
 */
package at.evtavel.zok_compiler.exceptions;

public class SyntaxException extends HornFailedException {
    public SyntaxException(final String msg) {
        super(msg);
    }
}
