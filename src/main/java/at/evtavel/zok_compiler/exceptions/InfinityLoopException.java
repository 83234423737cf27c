/*
 * HornFailedException whose message always starts with a fixed infinity-loop prefix.
 */
package at.evtavel.zok_compiler.exceptions;

public class InfinityLoopException extends HornFailedException {

	public InfinityLoopException(String msg) {
		super("Infinity loop error: " + msg);
	}
}
