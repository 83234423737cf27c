/*
 * Turns policy text into a filled ANTLR token stream for the parser. The file overload reads the
 * text and delegates to the string overload. That overload clears the shared ErrorHandler, builds
 * the lexer, routes its errors into the handler and fills the stream. getLexer and getTokenStream
 * return what the last lexer call built, and both are null before any call.
 */
package at.evtavel.zok_compiler.lex;

import at.evtavel.zok_compiler.HornLexer;
import at.evtavel.zok_compiler.error.ErrorHandler;
import at.evtavel.zok_compiler.error.type.LexerError;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;

/**
 * Tokenizes the whole policy at once, so lexer errors are counted before parsing starts. A new
 * analysis clears the errors of the previous one.
 */
public class LexicalAnalyzer implements LexerInterface {

    private HornLexer mLexer;
    private CommonTokenStream mTokens;

    @Override
    public HornLexer lexer(File file) {
        try {
            // Files.readString reads the whole file as UTF-8, so both entry points take one path.
            return lexer(Files.readString(file.toPath()));
        } catch (IOException e) {
            // An unreadable file ends here, before the error lists are reset, so the handler still
            // holds the previous analysis's errors.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public HornLexer lexer(String input) {
        // This clears syntax and type errors too, so it must run before parsing and type checking
        // of the same input.
        ErrorHandler.getInstance().reset();
        mLexer = LexerFactory.createHornLexer(CharStreams.fromString(input));
        // Removing the listeners first drops ANTLR's default console listener, so lexer errors go
        // only to the ErrorHandler.
        mLexer.removeErrorListeners();
        mLexer.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e) {
                ErrorHandler.getInstance().addLexerError(new LexerError(msg, line, charPositionInLine));
            }
        });
        mTokens = new CommonTokenStream(mLexer);
        mTokens.fill();
        return mLexer;
    }

    @Override
    public HornLexer getLexer() {
        return mLexer;
    }

    @Override
    public TokenStream getTokenStream() {
        return mTokens;
    }
}
