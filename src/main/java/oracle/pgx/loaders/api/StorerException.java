package oracle.pgx.loaders.api;

/**
 * Thrown when a graph or a table cannot be stored.
 */
public class StorerException extends Exception {

    public StorerException(String message) {
        super(message);
    }

    public StorerException(String message, Throwable cause) {
        super(message, cause);
    }
}
