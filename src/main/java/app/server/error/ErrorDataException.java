/*
 * Checked exception that carries only a message, for unparsable server answers.
 */
package app.server.error;

/**
 * A server answer that arrived but could not be parsed.
 */
public class ErrorDataException extends Exception {
    public ErrorDataException(String message) {
        super(message);
    }
}
