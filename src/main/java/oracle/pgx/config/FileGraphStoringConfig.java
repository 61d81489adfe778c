package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.pgx.vfs.Compression;

/**
 * Storing options of a graph or table config, the {@code "storing"} section of the JSON config.
 * A config without that section has an empty storing config ({@link #isEmpty()}): the storers then
 * write one partition per URI of the config.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class FileGraphStoringConfig {

    private final boolean empty;

    @JsonProperty("base_path")
    private String basePath = null;

    @JsonProperty("compression_scheme")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private Compression compressionScheme = Compression.NONE;

    @JsonProperty("vertex_extension")
    private String vertexExtension = "vertices.csv";

    @JsonProperty("edge_extension")
    private String edgeExtension = "edges.csv";

    @JsonProperty("row_extension")
    private String rowExtension = "csv";

    @JsonProperty("initial_partition_index")
    private int initialPartitionIndex = 0;

    @JsonProperty("num_partitions")
    private int numPartitions = 1;

    @JsonProperty("separator")
    private Character separator = null;

    /**
     * Creates a storing section with the defaults; Jackson fills in the keys of the JSON section.
     */
    FileGraphStoringConfig() {
        this(false);
    }

    private FileGraphStoringConfig(boolean empty) {
        this.empty = empty;
    }

    /**
     * Returns the storing config of a config without a storing section.
     */
    static FileGraphStoringConfig createEmpty() {
        return new FileGraphStoringConfig(true);
    }

    /**
     * Returns true if the config has no storing section.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Returns the path of the output files without partition suffix and extension, or null to
     * derive it from the config's URIs.
     */
    public String getBasePath() {
        return basePath;
    }

    public Compression getCompressionScheme() {
        return compressionScheme;
    }

    /**
     * Returns the extension (without the dot) of vertex files.
     */
    public String getVertexExtension() {
        return vertexExtension;
    }

    /**
     * Returns the extension (without the dot) of edge files.
     */
    public String getEdgeExtension() {
        return edgeExtension;
    }

    /**
     * Returns the extension (without the dot) of row files.
     */
    public String getRowExtension() {
        return rowExtension;
    }

    /**
     * Returns the number added to the partition index in the file names.
     */
    public int getInitialPartitionIndex() {
        return initialPartitionIndex;
    }

    public int getNumPartitions() {
        return numPartitions;
    }

    /**
     * Returns the separator of the stored files, or null to use the config's separator.
     */
    public Character getSeparator() {
        return separator;
    }
}
