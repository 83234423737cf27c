package at.evtavel.zok_compiler.specialKeywords.APIexception;

/**
 * A listener could not serve a built-in predicate.
 */
public class HornApiException extends Exception {

    public HornApiException() {
        super();
    }

    public HornApiException(String msg) {
        super(msg);
    }
}
