/*
 * Package-private checked exception raised when a second Out argument index is recorded.
 */
package at.evtavel.zok_compiler.specialKeywords;

class BuiltInPredicateException extends Exception {
    public BuiltInPredicateException(String message) {
        super(message);
    }
}
