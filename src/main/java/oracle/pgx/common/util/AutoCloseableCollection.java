package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects resources so they can be closed together. {@link #close()} closes everything added
 * so far, in the order of adding, then empties the collection, which can be used again.
 *
 * @param <E> the exception type {@link #close()} throws
 */
public class AutoCloseableCollection<E extends Exception> implements AutoCloseable {

    private final Class<E> exceptionType;
    private final List<AutoCloseable> resources = new ArrayList<>();

    public AutoCloseableCollection(Class<E> exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void add(AutoCloseable resource) {
        resources.add(resource);
    }

    /**
     * Closes all resources added so far, even if one fails, and forgets them. The first failure
     * is thrown as described in {@link AutoCloseableHelper#closeAll(Class, AutoCloseable...)}.
     */
    @Override
    public void close() throws E {
        AutoCloseable[] toClose = resources.toArray(new AutoCloseable[0]);
        resources.clear();
        AutoCloseableHelper.closeAll(exceptionType, toClose);
    }
}
