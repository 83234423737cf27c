/*
 * Contract for building a HornLexer from a file or an input string, and for exposing the current
 * lexer and its ANTLR token stream.
 */
package at.evtavel.zok_compiler.lex;

import at.evtavel.zok_compiler.HornLexer;

import java.io.File;

import org.antlr.v4.runtime.TokenStream;

public interface LexerInterface {

    HornLexer lexer(File file);

    HornLexer lexer(String input);

    HornLexer getLexer();

    TokenStream getTokenStream();
}
