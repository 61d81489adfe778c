package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Builds a {@link FileGraphConfig} in code. Every setter returns the builder; properties keep the
 * order in which they are added.
 */
public class FileGraphConfigBuilder {

    private final Format format;
    private String uri;
    private IdType nodeIdType = IdType.INTEGER;
    private boolean loadVertexLabels;
    private boolean loadEdgeLabel;
    private boolean createVertexIdIndex;
    private boolean createVertexIdMapping;
    private boolean createEdgeIdIndex;
    private boolean createEdgeIdMapping;
    private final List<GraphPropertyConfig> vertexProps = new ArrayList<>();
    private final List<GraphPropertyConfig> edgeProps = new ArrayList<>();

    private FileGraphConfigBuilder(Format format) {
        this.format = format;
    }

    /**
     * Starts a config of a graph in the given format.
     */
    public static FileGraphConfigBuilder forFormat(Format format) {
        return new FileGraphConfigBuilder(format);
    }

    /**
     * Sets the file of the graph.
     */
    public FileGraphConfigBuilder setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Sets the type of the vertex keys.
     */
    public FileGraphConfigBuilder setNodeIdType(IdType nodeIdType) {
        this.nodeIdType = nodeIdType;
        return this;
    }

    public FileGraphConfigBuilder setLoadVertexLabels(boolean loadVertexLabels) {
        this.loadVertexLabels = loadVertexLabels;
        return this;
    }

    public FileGraphConfigBuilder setLoadEdgeLabel(boolean loadEdgeLabel) {
        this.loadEdgeLabel = loadEdgeLabel;
        return this;
    }

    public FileGraphConfigBuilder setCreateVertexIdIndex(boolean createVertexIdIndex) {
        this.createVertexIdIndex = createVertexIdIndex;
        return this;
    }

    public FileGraphConfigBuilder setCreateVertexIdMapping(boolean createVertexIdMapping) {
        this.createVertexIdMapping = createVertexIdMapping;
        return this;
    }

    public FileGraphConfigBuilder setCreateEdgeIdIndex(boolean createEdgeIdIndex) {
        this.createEdgeIdIndex = createEdgeIdIndex;
        return this;
    }

    public FileGraphConfigBuilder setCreateEdgeIdMapping(boolean createEdgeIdMapping) {
        this.createEdgeIdMapping = createEdgeIdMapping;
        return this;
    }

    /**
     * Adds a scalar vertex property.
     */
    public FileGraphConfigBuilder addNodeProperty(String name, PropertyType type) {
        vertexProps.add(new GraphPropertyConfig(name, type, 0));
        return this;
    }

    /**
     * Adds a vertex vector property with the given number of components.
     */
    public FileGraphConfigBuilder addVertexVectorProperty(String name, PropertyType type, int dimension) {
        vertexProps.add(new GraphPropertyConfig(name, type, dimension));
        return this;
    }

    /**
     * Adds a scalar edge property.
     */
    public FileGraphConfigBuilder addEdgeProperty(String name, PropertyType type) {
        edgeProps.add(new GraphPropertyConfig(name, type, 0));
        return this;
    }

    /**
     * Adds an edge vector property with the given number of components.
     */
    public FileGraphConfigBuilder addEdgeVectorProperty(String name, PropertyType type, int dimension) {
        edgeProps.add(new GraphPropertyConfig(name, type, dimension));
        return this;
    }

    /**
     * Returns a new config with the settings made so far; the other settings have their defaults.
     */
    public FileGraphConfig build() {
        FileGraphConfig config = new FileGraphConfig();
        config.format = format;
        config.uri = uri;
        config.vertexIdType = nodeIdType;
        config.vertexLabelsLoadingEnabled = loadVertexLabels;
        config.edgeLabelLoadingEnabled = loadEdgeLabel;
        config.createVertexIdIndex = createVertexIdIndex;
        config.createVertexIdMapping = createVertexIdMapping;
        config.createEdgeIdIndex = createEdgeIdIndex;
        config.createEdgeIdMapping = createEdgeIdMapping;
        config.vertexProps = new ArrayList<>(vertexProps);
        config.edgeProps = new ArrayList<>(edgeProps);
        return config;
    }
}
