package oracle.pgx.runtime;

/**
 * Holds the loop bodies that {@link Parallel} runs. A loop covers the range {@code [0, size)}; it
 * is split into segments and {@code doSegment(from, to)} is called once per segment, possibly from
 * several threads at once.
 */
public final class ThreadPool {

    private ThreadPool() {
        // Holder of the nested loop classes only.
    }

    /**
     * A loop over {@code [0, size)} with {@code int} bounds whose state lives in the loop object
     * itself (the fields an anonymous subclass captures), so it can also run on the calling thread.
     */
    public abstract static class ForEachIntWithState {

        private final int size;

        protected ForEachIntWithState(int size) {
            this.size = size;
        }

        /**
         * Returns the number of indices the loop covers.
         */
        public final int getSize() {
            return size;
        }

        /**
         * Processes the indices {@code [from, to)}.
         */
        public abstract void doSegment(int from, int to) throws InterruptedException;

        /**
         * Runs the whole range as one segment on the calling thread.
         */
        public void executeSingleThreaded() throws InterruptedException {
            if (size > 0) {
                doSegment(0, size);
            }
        }
    }

    /**
     * A parallel loop over {@code [0, size)} with {@code int} bounds.
     */
    public abstract static class ForEachInt extends ForEachIntWithState {

        public ForEachInt(int size) {
            super(size);
        }
    }

    /**
     * A parallel loop over {@code [0, size)} with {@code long} bounds.
     */
    public abstract static class ForEachLong {

        private final long size;

        public ForEachLong(long size) {
            this.size = size;
        }

        /**
         * Returns the number of indices the loop covers.
         */
        public final long getSize() {
            return size;
        }

        /**
         * Processes the indices {@code [from, to)}.
         */
        public abstract void doSegment(long from, long to) throws InterruptedException;
    }
}
