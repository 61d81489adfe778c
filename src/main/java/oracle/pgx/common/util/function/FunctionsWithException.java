package oracle.pgx.common.util.function;

import java.util.function.Consumer;

/**
 * Adapters from functions that throw checked exceptions to the plain java.util.function types.
 */
public final class FunctionsWithException {

    private FunctionsWithException() {
    }

    /**
     * Turns a consumer that throws a checked exception into a {@link Consumer}. A checked exception
     * is rethrown wrapped in a RuntimeException; an InterruptedException also sets the interrupt
     * flag of the current thread again.
     */
    public static <T, E extends Exception> Consumer<T> liftConsumer(ConsumerWithException<T, E> consumer) {
        return t -> {
            try {
                consumer.acceptWithException(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException(e);
            }
        };
    }
}
