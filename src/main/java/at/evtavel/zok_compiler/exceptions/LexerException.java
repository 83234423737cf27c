/*
 * HornFailedException subtype for lexing failures that forwards its message unchanged.
 */
package at.evtavel.zok_compiler.exceptions;

public class LexerException extends HornFailedException {

    public LexerException(String msg) {
        super(msg);
    }
}
