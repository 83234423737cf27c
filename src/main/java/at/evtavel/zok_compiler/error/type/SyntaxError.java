/*
 * Error for syntax problems that passes its message, line and position unchanged to HornError.
 */
package at.evtavel.zok_compiler.error.type;

import at.evtavel.zok_compiler.error.HornError;

public class SyntaxError extends HornError {
    public SyntaxError(String msg, int line, int pos) {
        super(msg, line, pos);
    }
}
