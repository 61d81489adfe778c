package oracle.pgx.common;

/**
 * A mutable holder of one value, used as an output parameter. {@link #get()} is {@code null} until
 * {@link #set(Object)} is called.
 *
 * @param <T> the type of the value
 */
public class ObjectHolder<T> {

    private T value;

    public ObjectHolder() {
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
