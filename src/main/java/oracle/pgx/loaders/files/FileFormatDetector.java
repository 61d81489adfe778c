package oracle.pgx.loaders.files;

import java.util.List;
import java.util.Map;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.runtime.LoaderException;

import org.apache.commons.io.FilenameUtils;

/**
 * Abstract base class for {@link FormatDetector}s that detect the format of files by their
 * extension.
 * <p>
 * Subclasses use {@link #getFileExtensions()} to return a list of file extensions that match this
 * format, and {@link #doAnalyze()} to further analyze the file format.
 *
 */
public abstract class FileFormatDetector extends FormatDetector<FileGraphLocation> {

    /**
     * Constructor of {@link FileFormatDetector} called by subclasses.
     *
     * @param location the location, not null
     */
    protected FileFormatDetector(FileGraphLocation location) {
        super(location);
    }

    /**
     * Checks whether the URI in the file graph location matches this format.
     *
     * This method checks whether the extension of the first file in this location matches one of
     * the extensions returned by {@link #getFileExtensions()}.
     *
     * @return true if the location matches this format, false otherwise
     */
    @Override
    public final boolean matchesLocation() {
        // Only the first URI decides the match. FilenameUtils.getExtension returns the text after
        // the last dot without the dot, and List.contains compares with equals, so listed
        // extensions need no leading dot and must match case exactly.
        return getFileExtensions().contains(FilenameUtils.getExtension(getUri()));
    }

    /**
     * Returns the first data source of the file-based graph.
     *
     * @return the data source, not null
     */
    protected String getUri() {
        // Throws IndexOutOfBoundsException when getUris() is empty.
        return getUris().get(0);
    }

    /**
     * Returns a list of URI strings of the graph data sources, not null
     *
     * This method returns the vertex URIs ({@link FileGraphLocation#getVertexFilePaths()}).
     * Subclasses that support multiple edge data sources can return the list of edge URIs
     * ({@link #getEdgesUris()}) instead.
     *
     * @return list of URI strings, not null
     */
    protected List<String> getUris() {
        // Overriding this also changes which file matchesLocation() checks.
        return getVertexUris();
    }

    /**
     * Returns the vertex URIs of the graph data source.
     *
     * @return list of vertex URIs, not null
     */
    protected List<String> getVertexUris() {
        return getLocation().getVertexFilePaths();
    }

    /**
     * Returns the edge URIs of the graph data source.
     *
     * @return list of edge URIs, not null
     */
    protected List<String> getEdgesUris() {
        return getLocation().getEdgeFilePaths();
    }

    /**
     * Final so that location attributes are always merged, whatever doAnalyze returns.
     */
    @Override
    public final GraphConfig analyze() throws LoaderException {
        FileGraphConfig config = doAnalyze();
        Map<String, String> originalAttributes = getLocation().getAttributes();
        // Copied after doAnalyze, so a location attribute replaces any value the subclass set
        // under the same key.
        for (Map.Entry<String, String> param : originalAttributes.entrySet()) {
            config.getAttributes().put(param.getKey(), param.getValue());
        }
        return config;
    }

    /**
     * Analyzes the location's format.
     *
     * @return a {@link GraphConfig} with the information gathered from the format, not null
     *
     * @throws LoaderException if an error occurs while analyzing the format of the location
     */
    protected abstract FileGraphConfig doAnalyze() throws LoaderException;

    /**
     * Returns a list of file extensions that matches this format.
     *
     * @return list of file extensions, not null
     */
    protected abstract List<String> getFileExtensions();
}
