package at.evtavel.zok_compiler.syntax;

import at.evtavel.zok_compiler.HornParser;

import org.antlr.v4.runtime.TokenStream;

/**
 * Parses a token stream into a parse tree, reporting errors to the ErrorHandler.
 */
public interface SyntaxInterface {

    void syntax(TokenStream tokens);

    HornParser.PolicyContext getParseTree();
}
