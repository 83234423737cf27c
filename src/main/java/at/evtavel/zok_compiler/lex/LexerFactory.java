/*
 * Static factory that wraps an ANTLR character stream in a new HornLexer on every call.
 */
package at.evtavel.zok_compiler.lex;

import at.evtavel.zok_compiler.HornLexer;

import org.antlr.v4.runtime.CharStream;

public class LexerFactory {

    public static HornLexer createHornLexer(CharStream stream) {
        return new HornLexer(stream);
    }
}
