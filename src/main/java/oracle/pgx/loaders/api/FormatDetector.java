package oracle.pgx.loaders.api;

import java.io.Closeable;
import java.io.IOException;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.LoaderException;

/**
 * Finds out whether the data at a location is in one format and, if so, builds a config for it.
 * Use: {@link #matchesLocation()}, then {@link #matchesContents()}, then {@link #analyze()}, then
 * {@link #close()}.
 *
 * @param <L> the kind of location this detector reads
 */
public abstract class FormatDetector<L extends GraphLocation> implements Closeable {

    private final L location;

    /**
     * @param location the location to examine, not null
     */
    protected FormatDetector(L location) {
        this.location = location;
    }

    /**
     * Returns the location this detector examines.
     */
    public L getLocation() {
        return location;
    }

    /**
     * Checks the location alone (for files, the name), without reading data.
     *
     * @return true if the location looks like this format
     */
    public abstract boolean matchesLocation();

    /**
     * Reads the start of the data and checks that it is in this format.
     *
     * @return true if the contents are in this format
     * @throws LoaderException if the data cannot be read
     */
    public abstract boolean matchesContents() throws LoaderException;

    /**
     * Builds a config that loads the data at the location.
     *
     * @return the config, not null
     * @throws LoaderException if the data cannot be read or is not in this format
     */
    public abstract GraphConfig analyze() throws LoaderException;

    /**
     * Releases what the detector opened. Subclasses that open streams override this and call it.
     */
    @Override
    public void close() throws IOException {
        // Nothing is opened at this level, so there is nothing to release.
    }
}
