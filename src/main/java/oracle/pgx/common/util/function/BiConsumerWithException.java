package oracle.pgx.common.util.function;

/**
 * A two-argument consumer that may throw a checked exception.
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Exception> {

    void acceptWithException(T t, U u) throws E;
}
