package oracle.pgx.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.pgx.common.types.IdType;

/**
 * Base of the configs of tables stored in files. Jackson reads it from a JSON object whose keys
 * are the snake_case names of the getters ({@code "id_type"}, {@code "has_keys"}...), with the
 * loading options under {@code "loading"} and the storing options under {@code "storing"}. Each
 * of {@code "uris"} is one partition of the table.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public abstract class AbstractFileTableConfig extends GraphTableConfig {

    @JsonProperty("name")
    private String name = null;

    @JsonProperty("format")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private Format format;

    @JsonProperty("uris")
    private List<String> uris = new ArrayList<>();

    @JsonProperty("props")
    private List<GraphPropertyConfig> props = new ArrayList<>();

    @JsonProperty("id_type")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private IdType idType = IdType.INTEGER;

    @JsonProperty("source_vertex_id_type")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private IdType sourceVertexIdType = IdType.INTEGER;

    @JsonProperty("destination_vertex_id_type")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    private IdType destinationVertexIdType = IdType.INTEGER;

    @JsonProperty("id_column")
    private Object idColumn = null;

    @JsonProperty("source_column")
    private Object sourceColumn = null;

    @JsonProperty("destination_column")
    private Object destinationColumn = null;

    @JsonProperty("source_vertex_table")
    private Object sourceVertexTable = null;

    @JsonProperty("destination_vertex_table")
    private Object destinationVertexTable = null;

    @JsonProperty("has_keys")
    private boolean hasKeys = false;

    @JsonProperty("key_mapping_enabled")
    private boolean keyMappingEnabled = false;

    @JsonProperty("label_loading_enabled")
    private boolean labelLoadingEnabled = false;

    @JsonProperty("separator")
    private String separator = null;

    @JsonProperty("header")
    private boolean header = false;

    @JsonProperty("detect_gzip")
    private boolean detectGzip = false;

    @JsonProperty("attributes")
    private Map<String, String> attributes = new HashMap<>();

    @JsonProperty("loading")
    private GraphLoadingConfig loading = new GraphLoadingConfig();

    @JsonProperty("storing")
    private FileGraphStoringConfig storing = FileGraphStoringConfig.createEmpty();

    AbstractFileTableConfig() {
    }

    /**
     * Returns the name of the table, or null.
     */
    public String getName() {
        return name;
    }

    @Override
    public Format getFormat() {
        return format;
    }

    /**
     * Returns the files of the table, one per partition.
     */
    public List<String> getUris() {
        return uris;
    }

    public List<GraphPropertyConfig> getProps() {
        return props;
    }

    public int numProperties() {
        return props.size();
    }

    /**
     * Returns the type of the keys of the table's entities (default integer).
     */
    public IdType getIdType() {
        return idType;
    }

    /**
     * Returns the key type of the source vertices of an edge table (default integer).
     */
    public IdType getSourceVertexIdType() {
        return sourceVertexIdType;
    }

    /**
     * Returns the key type of the destination vertices of an edge table (default integer).
     */
    public IdType getDestinationVertexIdType() {
        return destinationVertexIdType;
    }

    /**
     * Returns the CSV column of the keys (a header name or a zero-based index), or null.
     */
    public Object getIdColumn() {
        return idColumn;
    }

    public Object getSourceColumn() {
        return sourceColumn;
    }

    public Object getDestinationColumn() {
        return destinationColumn;
    }

    /**
     * Returns the name of the vertex table of the edge sources; null unless this is an edge table.
     */
    public Object getSourceVertexTable() {
        return sourceVertexTable;
    }

    /**
     * Returns the name of the vertex table of the edge destinations; null unless this is an edge
     * table.
     */
    public Object getDestinationVertexTable() {
        return destinationVertexTable;
    }

    /**
     * Returns true if the table's entities have keys in the files.
     */
    public boolean hasKeys() {
        return hasKeys;
    }

    public boolean isKeyMappingEnabled() {
        return keyMappingEnabled;
    }

    /**
     * Returns true if vertex labels or edge labels are loaded.
     */
    public boolean isLabelLoadingEnabled() {
        return labelLoadingEnabled;
    }

    /**
     * Returns the separator of text files, or null for the format's default.
     */
    public String getSeparator() {
        return separator;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isDetectGzip() {
        return detectGzip;
    }

    /**
     * Returns the live map of attributes passed to the file system.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public GraphLoadingConfig getLoading() {
        return loading;
    }

    /**
     * Returns the storing options; never null, empty if the config has no storing section.
     */
    public FileGraphStoringConfig getStoring() {
        return storing;
    }
}
