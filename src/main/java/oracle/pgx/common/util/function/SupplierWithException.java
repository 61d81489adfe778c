package oracle.pgx.common.util.function;

/**
 * A supplier that may throw a checked exception.
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

    T getWithException() throws E;
}
