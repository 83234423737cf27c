/*
 * Error for lexing problems that passes its message, line and position unchanged to HornError.
 */
package at.evtavel.zok_compiler.error.type;

import at.evtavel.zok_compiler.error.HornError;

public class LexerError extends HornError {

    public LexerError(String msg, int line, int pos) {
        super(msg, line, pos);
    }
}
