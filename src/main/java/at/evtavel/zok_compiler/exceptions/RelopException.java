/*
 * Signals misuse of relational operators, such as TplCompile finding a relop as a clause head.
 */
package at.evtavel.zok_compiler.exceptions;

public class RelopException extends HornFailedException {

	public RelopException(String msg) {
		super(msg);
	}
}
