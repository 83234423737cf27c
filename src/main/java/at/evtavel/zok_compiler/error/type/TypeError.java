/*
 * Error for typing problems that forwards message, line and position to HornError.
 */
package at.evtavel.zok_compiler.error.type;

import at.evtavel.zok_compiler.error.HornError;

public class TypeError extends HornError {
    public TypeError(String msg, int line, int pos) {
        super(msg, line, pos);
    }
}
