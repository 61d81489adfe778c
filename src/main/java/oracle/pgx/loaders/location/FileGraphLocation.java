package oracle.pgx.loaders.location;

import java.util.List;
import java.util.Map;

/**
 * A graph stored in files: the paths of the vertex files, the paths of the edge files and the
 * attributes the virtual file system needs to open them.
 */
public class FileGraphLocation implements GraphLocation {

    private final List<String> vertexFilePaths;
    private final List<String> edgeFilePaths;
    private final Map<String, String> attributes;

    /**
     * @param vertexFilePaths paths of the vertex files (for single-file formats, the data files),
     *     not null
     * @param edgeFilePaths paths of the edge files, not null (empty for single-file formats)
     * @param attributes file system attributes, not null
     */
    public FileGraphLocation(
            List<String> vertexFilePaths,
            List<String> edgeFilePaths,
            Map<String, String> attributes) {
        this.vertexFilePaths = vertexFilePaths;
        this.edgeFilePaths = edgeFilePaths;
        this.attributes = attributes;
    }

    public List<String> getVertexFilePaths() {
        return vertexFilePaths;
    }

    public List<String> getEdgeFilePaths() {
        return edgeFilePaths;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
