/*
 * Contract for generating output from a policy, a file name string and a solution policy, where
 * failures surface as HornFailedException.
 */
package at.evtavel.zok_compiler.codegen;

import at.evtavel.zok_compiler.AST.TplPolicy;
import at.evtavel.zok_compiler.exceptions.HornFailedException;

public interface CodeGeneratorInterface {

	boolean generate(TplPolicy p, String file, TplPolicy solution) throws HornFailedException;

}
