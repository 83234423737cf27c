/*
 * HornFailedException subtype for type-checking failures that forwards its message unchanged.
 */
package at.evtavel.zok_compiler.exceptions;

public class TypeCheckingException extends HornFailedException {
    public TypeCheckingException(final String msg) {
        super(msg);
    }
}
