package oracle.pgx.runtime;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicReference;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Runs the loops of {@link ThreadPool} in parallel. The range {@code [0, size)} is split into
 * disjoint segments that run on the common {@link ForkJoinPool}; the call returns when every
 * segment has finished. Small ranges run as one segment on the calling thread.
 *
 * <p>If a segment fails, segments that have not started yet are skipped and the first failure is
 * rethrown to the caller: a {@link RuntimeException} or {@link Error} as it is, an
 * {@link InterruptedException} as a {@code RuntimeException} with the caller's interrupt flag set.
 */
public final class Parallel {

    /**
     * Ranges up to this size are not split.
     */
    static final long MIN_SEGMENT_SIZE = 1024;

    /**
     * Segments per thread of the pool, so that uneven segments still balance.
     */
    private static final int SEGMENTS_PER_THREAD = 4;

    private Parallel() {
        // Static methods only.
    }

    public static void foreach(ThreadPool.ForEachInt loop) {
        run(loop.getSize(), (from, to) -> loop.doSegment((int) from, (int) to));
    }

    public static void foreach(ThreadPool.ForEachLong loop) {
        run(loop.getSize(), loop::doSegment);
    }

    @FunctionalInterface
    private interface Body {
        void doSegment(long from, long to) throws InterruptedException;
    }

    private static void run(long size, Body body) {
        if (size <= 0) {
            return;
        }
        int threads = Math.max(1, ForkJoinPool.getCommonPoolParallelism());
        long numSegments = Math.min((size + MIN_SEGMENT_SIZE - 1) / MIN_SEGMENT_SIZE,
                (long) threads * SEGMENTS_PER_THREAD);
        if (numSegments <= 1) {
            try {
                body.doSegment(0, size);
            } catch (InterruptedException e) {
                throw interrupted(e);
            }
            return;
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        SegmentTask root = new SegmentTask(body, size, numSegments, 0, numSegments, failure);
        if (ForkJoinTask.inForkJoinPool()) {
            root.invoke();
        } else {
            ForkJoinPool.commonPool().invoke(root);
        }
        Throwable t = failure.get();
        if (t == null) {
            return;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof InterruptedException) {
            throw interrupted((InterruptedException) t);
        }
        throw new RuntimeException(t);
    }

    private static RuntimeException interrupted(InterruptedException e) {
        Thread.currentThread().interrupt();
        return new RuntimeException(ErrorMessages.getMessage("PARALLEL_LOOP_INTERRUPTED"), e);
    }

    /**
     * Runs the segments {@code [firstSegment, endSegment)} of the range, splitting them in halves
     * until one is left. Segment {@code s} covers {@code [s * size / n, (s + 1) * size / n)}.
     */
    private static final class SegmentTask extends RecursiveAction {

        private static final long serialVersionUID = 1L;

        private final transient Body body;
        private final long size;
        private final long numSegments;
        private final long firstSegment;
        private final long endSegment;
        private final transient AtomicReference<Throwable> failure;

        SegmentTask(Body body, long size, long numSegments, long firstSegment, long endSegment,
                AtomicReference<Throwable> failure) {
            this.body = body;
            this.size = size;
            this.numSegments = numSegments;
            this.firstSegment = firstSegment;
            this.endSegment = endSegment;
            this.failure = failure;
        }

        @Override
        protected void compute() {
            if (endSegment - firstSegment > 1) {
                long middle = (firstSegment + endSegment) >>> 1;
                invokeAll(new SegmentTask(body, size, numSegments, firstSegment, middle, failure),
                        new SegmentTask(body, size, numSegments, middle, endSegment, failure));
                return;
            }
            if (failure.get() != null) {
                return;
            }
            try {
                body.doSegment(boundary(firstSegment), boundary(endSegment));
            } catch (Throwable t) {
                failure.compareAndSet(null, t);
            }
        }

        private long boundary(long segment) {
            // size * segment may overflow for huge ranges; split the product to stay exact.
            long quotient = size / numSegments;
            long remainder = size % numSegments;
            return quotient * segment + remainder * segment / numSegments;
        }
    }
}
