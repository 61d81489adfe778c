package oracle.pgx.common.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the time of the steps of a task and logs it at debug level. It has no effect on data.
 */
public final class StopWatch {

    private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

    private final String name;
    private final long startNanos;
    private long lastSplitNanos;

    private StopWatch(String name) {
        this.name = name;
        this.startNanos = System.nanoTime();
        this.lastSplitNanos = startNanos;
    }

    /**
     * Starts a watch for the task {@code name}.
     */
    public static StopWatch startSummaryWatch(String name) {
        LOG.debug("{}: started", name);
        return new StopWatch(name);
    }

    /**
     * Logs the time since the previous split (or the start) under {@code label}.
     */
    public void split(String label) {
        long now = System.nanoTime();
        LOG.debug("{}: {} took {} ms", name, label, toMillis(now - lastSplitNanos));
        lastSplitNanos = now;
    }

    /**
     * Logs the last split under {@code label} and the total time since the start.
     */
    public void splitAndStop(String label) {
        split(label);
        LOG.debug("{}: done in {} ms", name, toMillis(lastSplitNanos - startNanos));
    }

    private static long toMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
}
