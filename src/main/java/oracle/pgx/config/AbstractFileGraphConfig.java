package oracle.pgx.config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.TemporalTypeUtils;

/**
 * Base of the configs of graphs stored in files. Jackson reads it from a JSON object whose keys
 * are the snake_case names of the getters ({@code "vertex_uris"}, {@code "detect_gzip"}...), with
 * the loading options under {@code "loading"} and the storing options under {@code "storing"}.
 * <p>
 * Single-file formats (ADJ_LIST, EDGE_LIST, GRAPHML, PGB) name their file with {@code "uri"} or
 * {@code "uris"}; two-file formats (CSV, FLAT_FILE, TWO_TABLES) with {@code "vertex_uris"} and
 * {@code "edge_uris"}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public abstract class AbstractFileGraphConfig extends GraphConfig {

    @JsonProperty("format")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    Format format;

    @JsonProperty("uri")
    String uri = null;

    @JsonProperty("uris")
    List<String> uris = new ArrayList<>();

    @JsonProperty("vertex_uris")
    List<String> vertexUris = new ArrayList<>();

    @JsonProperty("edge_uris")
    List<String> edgeUris = new ArrayList<>();

    @JsonProperty("separator")
    String separator = null;

    @JsonProperty("header")
    boolean header = false;

    @JsonProperty("detect_gzip")
    boolean detectGzip = false;

    @JsonProperty("attributes")
    Map<String, String> attributes = new HashMap<>();

    @JsonProperty("vertex_id_type")
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_VALUES)
    IdType vertexIdType = IdType.INTEGER;

    @JsonProperty("vertex_props")
    List<GraphPropertyConfig> vertexProps = new ArrayList<>();

    @JsonProperty("edge_props")
    List<GraphPropertyConfig> edgeProps = new ArrayList<>();

    @JsonProperty("vector_component_delimiter")
    Character vectorComponentDelimiter = null;

    @JsonProperty("load_vertex_keys")
    boolean loadVertexKeys = false;

    @JsonProperty("load_edge_keys")
    boolean loadEdgeKeys = false;

    @JsonProperty("vertex_labels_loading_enabled")
    boolean vertexLabelsLoadingEnabled = false;

    @JsonProperty("edge_label_loading_enabled")
    boolean edgeLabelLoadingEnabled = false;

    @JsonProperty("create_vertex_id_index")
    boolean createVertexIdIndex = false;

    @JsonProperty("create_vertex_id_mapping")
    boolean createVertexIdMapping = false;

    @JsonProperty("create_edge_id_index")
    boolean createEdgeIdIndex = false;

    @JsonProperty("create_edge_id_mapping")
    boolean createEdgeIdMapping = false;

    @JsonProperty("vertex_id_column")
    Object vertexIdColumn = null;

    @JsonProperty("vertex_labels_column")
    Object vertexLabelsColumn = null;

    @JsonProperty("edge_id_column")
    Object edgeIdColumn = null;

    @JsonProperty("edge_source_column")
    Object edgeSourceColumn = null;

    @JsonProperty("edge_destination_column")
    Object edgeDestinationColumn = null;

    @JsonProperty("edge_label_column")
    Object edgeLabelColumn = null;

    @JsonProperty("loading")
    GraphLoadingConfig loading = new GraphLoadingConfig();

    @JsonProperty("storing")
    FileGraphStoringConfig storing = FileGraphStoringConfig.createEmpty();

    AbstractFileGraphConfig() {
    }

    @Override
    public Format getFormat() {
        return format;
    }

    @Override
    public Character getVectorComponentDelimiter() {
        return vectorComponentDelimiter;
    }

    /**
     * Returns {@code "uri"}, or else the first of {@code "uris"}, or null.
     */
    public String getUri() {
        if (uri != null) {
            return uri;
        }
        return uris.isEmpty() ? null : uris.get(0);
    }

    /**
     * Returns {@code "uris"}, or else a list of {@code "uri"}, or else an empty list.
     */
    public List<String> getUris() {
        if (!uris.isEmpty()) {
            return uris;
        }
        return uri == null ? Collections.emptyList() : Collections.singletonList(uri);
    }

    /**
     * Returns {@code "vertex_uris"}; for a single-file format without them, {@link #getUris()},
     * the files the combined vertex and edge parsers read.
     */
    public List<String> getVertexUris() {
        if (vertexUris.isEmpty() && isSingleFileFormat()) {
            return getUris();
        }
        return vertexUris;
    }

    public List<String> getEdgeUris() {
        return edgeUris;
    }

    private boolean isSingleFileFormat() {
        return format == Format.ADJ_LIST || format == Format.EDGE_LIST || format == Format.GRAPHML
                || format == Format.PGB;
    }

    /**
     * Returns the separator of text files, or null for the format's default.
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * Returns true if the first line of each text file is a header.
     */
    public boolean isHeader() {
        return header;
    }

    /**
     * Returns true if gzip-compressed input is recognised and decompressed.
     */
    public boolean isDetectGzip() {
        return detectGzip;
    }

    /**
     * Returns the live map of attributes passed to the file system.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public IdType getVertexIdType() {
        return vertexIdType;
    }

    /**
     * Returns the type of the vertex keys, the same setting as {@link #getVertexIdType()}.
     */
    public IdType getNodeKeyType() {
        return vertexIdType;
    }

    public List<GraphPropertyConfig> getVertexProps() {
        return vertexProps;
    }

    public List<GraphPropertyConfig> getEdgeProps() {
        return edgeProps;
    }

    public int numNodeProperties() {
        return vertexProps.size();
    }

    public int numEdgeProperties() {
        return edgeProps.size();
    }

    public boolean isLoadVertexKeys() {
        return loadVertexKeys;
    }

    public boolean isLoadEdgeKeys() {
        return loadEdgeKeys;
    }

    public boolean isVertexLabelsLoadingEnabled() {
        return vertexLabelsLoadingEnabled;
    }

    public boolean isEdgeLabelLoadingEnabled() {
        return edgeLabelLoadingEnabled;
    }

    public boolean isCreateEdgeIdIndex() {
        return createEdgeIdIndex;
    }

    public boolean isCreateEdgeIdMapping() {
        return createEdgeIdMapping;
    }

    /**
     * Returns the CSV column of the vertex keys (a header name or a zero-based index), or null.
     */
    public Object getVertexIdColumn() {
        return vertexIdColumn;
    }

    public Object getVertexLabelsColumn() {
        return vertexLabelsColumn;
    }

    public Object getEdgeIdColumn() {
        return edgeIdColumn;
    }

    public Object getEdgeSourceColumn() {
        return edgeSourceColumn;
    }

    public Object getEdgeDestinationColumn() {
        return edgeDestinationColumn;
    }

    public Object getEdgeLabelColumn() {
        return edgeLabelColumn;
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

    /**
     * Returns a new format of {@link java.util.Date} property values.
     */
    public DateFormat createDateFormat() {
        return TemporalTypeUtils.createDateFormat();
    }
}
