package oracle.pgx.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes several resources at once. Every method closes all given items in order, even when one
 * of them fails, and skips {@code null} items.
 */
public final class AutoCloseableHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AutoCloseableHelper.class);

    private AutoCloseableHelper() {
    }

    /**
     * Closes all items. Failures (checked or not) are logged as warnings and not thrown, so this
     * is safe in cleanup code that runs while another exception is on its way.
     */
    public static void closeAll(AutoCloseable... items) {
        if (items == null) {
            return;
        }
        for (AutoCloseable item : items) {
            closeAndLog(item);
        }
    }

    /**
     * Closes all items of all iterables. Failures are logged as warnings and not thrown, like
     * {@link #closeAll(AutoCloseable...)}.
     */
    @SafeVarargs
    public static void closeAll(Iterable<? extends AutoCloseable>... iterables) {
        if (iterables == null) {
            return;
        }
        for (Iterable<? extends AutoCloseable> iterable : iterables) {
            if (iterable == null) {
                continue;
            }
            for (AutoCloseable item : iterable) {
                closeAndLog(item);
            }
        }
    }

    /**
     * Closes all items, then throws the first failure: as it is when it is an {@code E}, an
     * unchecked exception or an error; otherwise wrapped into a new {@code E} (through its
     * {@code (String, Throwable)} constructor, or into a {@link RuntimeException} when {@code E}
     * has none). Later failures are added to it as suppressed exceptions.
     */
    public static <E extends Exception> void closeAll(Class<E> exceptionType, AutoCloseable... items)
            throws E {
        Throwable first = null;
        if (items != null) {
            for (AutoCloseable item : items) {
                if (item == null) {
                    continue;
                }
                try {
                    item.close();
                } catch (Throwable t) {
                    if (first == null) {
                        first = t;
                    } else if (first != t) {
                        first.addSuppressed(t);
                    }
                }
            }
        }
        if (first == null) {
            return;
        }
        if (exceptionType.isInstance(first)) {
            throw exceptionType.cast(first);
        }
        if (first instanceof RuntimeException) {
            throw (RuntimeException) first;
        }
        if (first instanceof Error) {
            throw (Error) first;
        }
        String message = first.getMessage() != null ? first.getMessage() : first.toString();
        E wrapped = newException(exceptionType, message, first);
        if (wrapped == null) {
            throw new RuntimeException(message, first);
        }
        throw wrapped;
    }

    private static void closeAndLog(AutoCloseable item) {
        if (item == null) {
            return;
        }
        try {
            item.close();
        } catch (Exception e) {
            LOG.warn("could not close {}", item, e);
        }
    }

    /**
     * Returns a new {@code E} through its public {@code (String, Throwable)} constructor, or
     * {@code null} when it has none that works.
     */
    private static <E extends Exception> E newException(Class<E> exceptionType, String message,
            Throwable cause) {
        try {
            Constructor<E> constructor = exceptionType.getConstructor(String.class, Throwable.class);
            return constructor.newInstance(message, cause);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            return null;
        }
    }
}
