/*
 * Parses a token stream with the generated HornParser, starting at the policy rule. ANTLR's
 * console listener is replaced by one that adds each syntax error, with line and column, to the
 * shared ErrorHandler. The tree is kept for getParseTree, which returns null before syntax is
 * called. ANTLR's default recovery still returns a tree when errors were reported, so the syntax
 * error count, not the tree, tells whether parsing succeeded.
 */
package at.evtavel.zok_compiler.syntax;

import at.evtavel.zok_compiler.HornParser;
import at.evtavel.zok_compiler.error.ErrorHandler;
import at.evtavel.zok_compiler.error.type.SyntaxError;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;

public class SyntaxAnalyzer implements SyntaxInterface {

    private HornParser.PolicyContext mTree;

    @Override
    public void syntax(TokenStream tokens) {
        HornParser parser = new HornParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e) {
                ErrorHandler.getInstance().addSyntaxError(new SyntaxError(msg, line, charPositionInLine));
            }
        });
        mTree = parser.policy();
    }

    @Override
    public HornParser.PolicyContext getParseTree() {
        return mTree;
    }
}
