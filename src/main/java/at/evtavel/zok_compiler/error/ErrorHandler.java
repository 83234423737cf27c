/*
 * A single process-wide instance keeps the errors reported by the lexer, the parser and the type
 * checker in three lists, each in report order. The analyzers add to the lists during an analysis,
 * and callers then read counts or formatted text. The lists are shared by every caller of
 * getInstance, so one analysis's errors stay visible until the next reset.
 */
package at.evtavel.zok_compiler.error;

import at.evtavel.zok_compiler.error.type.LexerError;
import at.evtavel.zok_compiler.error.type.SyntaxError;
import at.evtavel.zok_compiler.error.type.TypeError;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Collects the lexer, syntax and type errors of the policy being analyzed.
 */
public class ErrorHandler {

    private static final Logger logger = Logger.getLogger(ErrorHandler.class);
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final ErrorHandler instance = new ErrorHandler();

    private final List<LexerError> mLexerErrors = new ArrayList<>();
    private final List<SyntaxError> mSyntaxErrors = new ArrayList<>();
    private final List<TypeError> mTypeErrors = new ArrayList<>();

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return instance;
    }

    /**
     * Forgets all errors; an analysis starts with this.
     */
    public void reset() {
        // Clears all three kinds together, so resetting for a new lexer pass also drops earlier
        // syntax and type errors.
        mLexerErrors.clear();
        mSyntaxErrors.clear();
        mTypeErrors.clear();
    }

    public void addLexerError(LexerError error) {
        mLexerErrors.add(error);
    }

    public void addSyntaxError(SyntaxError error) {
        mSyntaxErrors.add(error);
    }

    public void addTypeError(TypeError error) {
        mTypeErrors.add(error);
    }

    public int getLexerErrorCount() {
        return mLexerErrors.size();
    }

    public int getSyntaxErrorCount() {
        return mSyntaxErrors.size();
    }

    public int getTypeErrorCount() {
        return mTypeErrors.size();
    }

    /**
     * @param verbose also name the kind of each error
     */
    public String getLexerErrors(boolean verbose) {
        return format("Lexer error", mLexerErrors, verbose);
    }

    public String getSyntaxErrors(boolean verbose) {
        return format("Syntax error", mSyntaxErrors, verbose);
    }

    public String getTypeErrors(boolean verbose) {
        return format("Type error", mTypeErrors, verbose);
    }

    public void printLexerErrors(boolean verbose) {
        // Logs at error level even when the list is empty, which then logs an empty message.
        logger.error(getLexerErrors(verbose));
    }

    public void printSyntaxErrors(boolean verbose) {
        logger.error(getSyntaxErrors(verbose));
    }

    public void printTypeErrors(boolean verbose) {
        logger.error(getTypeErrors(verbose));
    }

    /**
     * Each error becomes one line, built from the error's toString (line:pos msg for HornError)
     * and prefixed with the kind when verbose, e.g. "Type error 3:7 Constant foo used as a
     * number". Lines are joined with the platform separator, and an empty list gives an empty
     * string.
     */
    private static String format(String kind, List<? extends HornError> errors, boolean verbose) {
        return errors.stream()
                .map(e -> (verbose ? kind + " " : "") + e)
                .collect(Collectors.joining(System.lineSeparator()));
    }
}
