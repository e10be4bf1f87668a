/*
 * Signals a field used before setup; a field "x" gives the message "x is not properly
 * initialized!".
 */
package app.chain;

public class UninitializedException extends IllegalStateException {
    public UninitializedException(String field) {
        super(String.format("%s is not properly initialized!", field));
    }
}
