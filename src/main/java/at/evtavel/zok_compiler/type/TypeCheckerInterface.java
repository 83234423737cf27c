package at.evtavel.zok_compiler.type;

import at.evtavel.zok_compiler.AST.TplPolicy;
import at.evtavel.zok_compiler.HornParser;

/**
 * Builds the AST of a parsed policy, reporting type errors to the ErrorHandler.
 */
public interface TypeCheckerInterface {

    TplPolicy typeCheck(HornParser.PolicyContext parseTree);
}
