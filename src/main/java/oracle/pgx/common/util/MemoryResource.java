package oracle.pgx.common.util;

/**
 * A resource that holds memory (an array, a property, a key mapping). Closing releases the memory;
 * closing twice is allowed and does nothing the second time.
 */
public interface MemoryResource extends AutoCloseable {

    @Override
    void close();
}
