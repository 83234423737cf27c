package at.evtavel.zok_compiler.specialKeywords.APIexception;

/**
 * A built-in predicate got an argument of a kind it cannot take.
 */
public class UnexpectedArgumentException extends HornApiException {

    public UnexpectedArgumentException() {
        super();
    }
}
