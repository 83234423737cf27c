/*
 * Checked base exception carrying a message, extended by the lexer, syntax, type-checking, relop
 * and infinity-loop exceptions.
 */
package at.evtavel.zok_compiler.exceptions;

public class HornFailedException extends Exception {
    public HornFailedException(String msg) {
        super(msg);
    }
}
