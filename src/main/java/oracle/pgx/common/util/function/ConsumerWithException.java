package oracle.pgx.common.util.function;

/**
 * A consumer that may throw a checked exception.
 */
@FunctionalInterface
public interface ConsumerWithException<T, E extends Exception> {

    void acceptWithException(T t) throws E;
}
