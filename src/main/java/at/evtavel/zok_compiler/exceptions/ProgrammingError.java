package at.evtavel.zok_compiler.exceptions;

/**
 * Used to indicate a error or non existing case in the source code of the project.
 * You should resolve the error in the code or add the resulting case if needed.
 */
public class ProgrammingError extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods that declare only checked exceptions.
	 */
	public ProgrammingError(String msg) {
		super(msg);
	}
}
