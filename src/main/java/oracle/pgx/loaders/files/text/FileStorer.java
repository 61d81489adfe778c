/*
 * Splits the vertex index range into partitions and opens one buffered, charset-encoding writer
 * per partition file through the VirtualFileManager. It hands each writer and its range to
 * storeVertexPartition, and to storeEdgePartition when an edge URI is given, which subclasses
 * override. When the storing config is empty, the files are the graph config's own URIs.
 * Otherwise, names are built from the storing config's base path, partition index and extension.
 * Shared helpers turn keys and scalar, vector, set and temporal values into text, escaping and
 * quoting strings in every format except FLAT_FILE and GRAPHML.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.FileGraphStoringConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AbstractStorer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.vectors.VectHelpers;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public abstract class FileStorer extends AbstractStorer {

    /**
     * Subclasses end each line with the platform's line separator, so files written on different
     * operating systems can differ.
     */
    protected static final String LINE_SEPARATOR = System.lineSeparator();
    protected final VirtualFileManager vfm = VirtualFileManager.getInstance();
    protected final Charset charset;
    protected final AbstractFileGraphConfig graphConfig;
    protected final FileGraphStoringConfig storingConfig;
    /**
     * Passed to the vector formatter to split components. It is read from the graph config, not
     * the storing config.
     */
    protected final Character vectorComponentDelimiter;
    /**
     * The single character between fields, also used to join string-set elements.
     */
    protected char singleSeparator;

    public FileStorer(TaskContext origin, GraphConfig graphConfig) {
        super(origin, graphConfig);
        this.graphConfig = (AbstractFileGraphConfig) graphConfig;
        this.storingConfig = this.graphConfig.getStoring();
        this.vectorComponentDelimiter = graphConfig.getVectorComponentDelimiter();
        this.charset = Charset.forName(getRuntimeConfig().getCharacterSet());

        // The storing config's separator takes priority. Otherwise the first character of the
        // graph config's separator is used, and the default constant applies only when neither is
        // set.
        Character separator = storingConfig.getSeparator();
        if (separator != null) {
            singleSeparator = separator;
        } else {
            String configSeparator = this.graphConfig.getSeparator();
            singleSeparator = (configSeparator == null) ? Constants.DEFAULT_FILE_STORING_SEPARATOR
                    : configSeparator.charAt(0);
        }
    }

    public void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            boolean overwrite) throws StorerException {
        // Both label arguments are null here, so EdgeListStorer writes no label fields.
        storeGraphAndProperties(graph, vertexProperties, edgeProperties, null, null, overwrite);
    }

    public void storeGraphAndProperties(
            GmGraph graph,
            PropertyMap vertexProperties,
            PropertyMap edgeProperties,
            GmSetProperty<String> vertexLabels,
            GmStringProperty edgeLabel,
            boolean overwrite) throws StorerException {
        GmGraphWithProperties graphWithProperties =
                new GmGraphWithProperties(graph, vertexProperties, edgeProperties, vertexLabels, edgeLabel);
        int numVertices = graph.numNodes();

        // No remapping required - store in place.
        if (storingConfig.isEmpty()) {
            storeGraphAndProperties(graphWithProperties, overwrite);
            return;
        }

        // Split and store serially.
        int numPartitions = storingConfig.getNumPartitions();
        for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
            // Bounds are floor(i * n / p), computed in long so the product cannot overflow int.
            // With 10 vertices and 3 partitions, the ranges are [0,3), [3,6) and [6,10), which
            // cover every vertex exactly once.
            int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
            int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
            storeGraphAndProperties(graphWithProperties, partitionIndex, partitionStart, partitionEnd, overwrite);
        }
    }

    protected void storeGraphAndProperties(GmGraphWithProperties graph, boolean overwrite) throws StorerException {
        // Split and store serially.
        List<String> uris = graphConfig.getUris();
        int numPartitions = uris.size();
        // With no URI there is nowhere to write, so this fails before any file is opened.
        if (numPartitions < 1) {
            throw new IllegalStateException();
        }

        int numVertices = graph.getGraph().numNodes();
        for (int partitionIndex = 0; partitionIndex < numPartitions; partitionIndex++) {
            int partitionStart = (int) ((long) partitionIndex * numVertices / numPartitions);
            int partitionEnd = (int) ((long) (partitionIndex + 1) * numVertices / numPartitions);
            // The i-th URI receives the i-th slice, using the same floor split as above.
            storeGraphAndProperties(graph, uris.get(partitionIndex), overwrite, partitionStart, partitionEnd);
        }
    }

    protected void storeGraphAndProperties(
            GmGraphWithProperties graph,
            int partitionIndex,
            int partitionStart,
            int partitionEnd,
            boolean overwrite) throws StorerException {
        // Partitioned output goes to vertex file names built from the storing config.
        String uri = constructPartitionedFilePath(partitionIndex);
        storeGraphAndProperties(graph, uri, overwrite, partitionStart, partitionEnd);
    }

    private void storeGraphAndProperties(GmGraphWithProperties graph, String uri, boolean overwrite, int partitionStart,
            int partitionEnd)
            throws StorerException {
        // With a null edge URI only one writer is opened, so edges reach a file only if
        // storeVertexPartition writes them, as EdgeListStorer does.
        storeGraphAndProperties(graph, uri, null, overwrite, partitionStart, partitionEnd);
    }

    protected final void storeGraphAndProperties(
            GmGraphWithProperties graph,
            String vertexUri,
            String edgeUri,
            boolean overwrite,
            int partitionStart,
            int partitionEnd) throws StorerException {
        // try-with-resources closes the writer even when writing fails. Any IOException is
        // rethrown as a StorerException that names the URI.
        try (BufferedWriter writer = getWriter(vertexUri, overwrite)) {
            storeVertexPartition(graph, writer, partitionStart, partitionEnd);
        } catch (IOException e) {
            throw new StorerException(ErrorMessages.getMessage("CANNOT_WRITE_THE_GRAPH", vertexUri), e);
        }
        // The edge file is written only after the vertex file succeeds, since a failure above
        // throws.
        if (edgeUri == null) {
            return;
        }
        try (BufferedWriter writer = getWriter(edgeUri, overwrite)) {
            storeEdgePartition(graph, writer, partitionStart, partitionEnd);
        } catch (IOException e) {
            throw new StorerException(ErrorMessages.getMessage("CANNOT_WRITE_THE_GRAPH", edgeUri), e);
        }
    }

    protected void storeVertexPartition(GmGraphWithProperties graph,
            BufferedWriter writer,
            int partitionStart,
            int partitionEnd) throws IOException, StorerException {
        // Subclasses that store through the shared partition path must override this, because the
        // base version always throws.
        throw new NotImplementedException("not implemented");
    }

    protected void storeEdgePartition(GmGraphWithProperties graph,
            BufferedWriter writer,
            int partitionStart,
            int partitionEnd)  throws IOException, StorerException {
        throw new NotImplementedException("not implemented");
    }

    protected final String constructPartitionedFilePath(int partitionIndex) {
        // Partition names without a vertex/edge distinction use the vertex extension and the
        // vertex URIs.
        return constructPartitionedVertexFilePath(partitionIndex);
    }

    protected final String constructPartitionedVertexFilePath(int partitionIndex) {
        String extension = "." + storingConfig.getVertexExtension();
        // The first vertex URI supplies the base path when the storing config gives none.
        return constructPartitionedFilePath(partitionIndex, extension, graphConfig.getVertexUris().get(0));
    }

    protected final String constructPartitionedEdgeFilePath(int partitionIndex) {
        String extension = "." + storingConfig.getEdgeExtension();
        return constructPartitionedFilePath(partitionIndex, extension, graphConfig.getEdgeUris().get(0));
    }

    private String constructPartitionedFilePath(int partitionIndex, String fileExtension, String defaultUri) {
        int numPartitions = storingConfig.getNumPartitions();
        int initialPartitionIndex = storingConfig.getInitialPartitionIndex();
        String basePath = storingConfig.getBasePath();
        basePath = basePath == null ? FilenameUtils.removeExtension(defaultUri) : basePath;
        // With base path /data/g, extension .csv, initial index 1 and three partitions, partition
        // 0 goes to /data/g_1.csv. With one partition the suffix is dropped and the file is
        // /data/g.csv.
        String filename =
                numPartitions == 1 ? basePath : basePath + "_" + (partitionIndex + initialPartitionIndex);
        return filename + fileExtension;
    }

    protected final BufferedWriter getWriter(String uri, boolean overwrite) throws StorerException, IOException {
        // Text is encoded with the charset taken from the runtime config in the constructor.
        return new BufferedWriter(new OutputStreamWriter(getOutputStream(uri, overwrite), charset));
    }

    protected final OutputStream getOutputStream(String uri, boolean overwrite) throws IOException {
        // The stream applies the storing config's compression scheme and receives the graph
        // config's attributes.
        return vfm.getOutputStream(uri, overwrite, storingConfig.getCompressionScheme(), getAttributes());
    }

    private final Map<String, String> getAttributes() {
        return graphConfig.getAttributes();
    }

    protected void appendProperties(
            StringBuilder builder,
            List<GraphPropertyConfig> propConfigs, List<GmProperty<?>> properties,
            long index) throws StorerException {
        // The two lists are parallel, with the p-th config describing the p-th property, though
        // only the property is read below.
        assert propConfigs.size() == properties.size();

        int numProperties = propConfigs.size();
        for (int p = 0; p < numProperties; ++p) {
            GmProperty<?> property = properties.get(p);
            // The separator goes before each value, so the line has no trailing separator after
            // its last value.
            builder.append(singleSeparator);
            String value = valueToString(property, index);
            builder.append(value);
        }
    }

    /**
     * Under identity mapping the internal index is itself the key, so no lookup is done; it is
     * still written through {@link #valueToString(Object, IdType)}, like an integer key.
     */
    protected final String vertexKeyToString(GmGraph graph, int node) {
        if (graph.isIdentityVertexKeyMapping()) {
            return valueToString(node, IdType.INTEGER);
        }

        // Otherwise the stored key is looked up and formatted by the graph's key type, so string
        // keys are escaped and quoted.
        return valueToString(graph.vertexIdToKey(node), graph.getVertexKeyType());
    }

    protected final String edgeKeyToString(GmGraph graph, long edge) {
        if (graph.isIdentityEdgeKeyMapping()) {
            // An identity-mapped edge index is written as a plain number.
            return Long.toString(edge);
        }

        return valueToString(graph.edgeId2Key(edge), graph.getEdgeKeyType());
    }

    protected String valueToString(GmProperty<?> property, long index)
            throws StorerException {
        int dimension = property.getDimension();
        // A positive dimension marks a vector property, whose value is written as delimited
        // components instead of going through the scalar cases.
        if (dimension > 0) {
            @SuppressWarnings("unchecked")
            GmProperty<Vect<?>> vectProp = ((GmProperty<Vect<?>>) property);
            return vectorValueToString(vectProp, index);
        }
        return scalarValueToString(property, index);
    }

    private String scalarValueToString(GmProperty<?> property, long index) {
        switch (property.getType()) {
            case STRING:
                return getEscapedString(property.GET(index));
            case RO_STRING_SET:
                // Set elements are escaped one by one and joined with the field separator, rather
                // than quoted as a whole.
                return stringSetToString((GmSetProperty<String>) property, index);
            case DATE:
                // DATE values use a date format the graph config creates on each call, and are
                // then escaped like strings.
                String date = graphConfig.createDateFormat().format(property.GET(index));
                return getEscapedString(date);
            case LOCAL_DATE: {
                LocalDate localDate = ((LocalDate) property.GET(index));
                return getEscapedString(TemporalTypeUtils.formatLocalDate(localDate));
            }
            case TIME: {
                LocalTime localTime = ((LocalTime) property.GET(index));
                return getEscapedString(TemporalTypeUtils.formatTime(localTime));
            }
            case TIMESTAMP: {
                LocalDateTime timestamp = ((LocalDateTime) property.GET(index));
                return getEscapedString(TemporalTypeUtils.formatTimestamp(timestamp));
            }
            case TIME_WITH_TIMEZONE: {
                OffsetTime timeWithTimezone = ((OffsetTime) property.GET(index));
                return getEscapedString(TemporalTypeUtils.formatTimeWithTimezone(timeWithTimezone));
            }
            case TIMESTAMP_WITH_TIMEZONE: {
                OffsetDateTime timestampWithTimezone = ((OffsetDateTime) property.GET(index));
                return getEscapedString(TemporalTypeUtils.formatTimestampWithTimezone(timestampWithTimezone));
            }
            // x and y are split by a space, not singleSeparator, and quoted as one value unless
            // the format is FLAT_FILE or GRAPHML.
            case POINT2D: {
                Point2D point2D = ((Point2D) property.GET(index));
                return getEscapedString(point2D.getX() + " " + point2D.getY());
            }
            default:
                // Every other type is written with String.valueOf, without escaping or quotes.
                return String.valueOf(property.GET(index));
        }
    }

    private String vectorValueToString(GmProperty<Vect<?>> property, long index) {
        return VectHelpers.coordinatesToString(property.GET(index), vectorComponentDelimiter);
    }

    protected String valueToString(Object value, IdType type) {
        switch (type) {
            case STRING:
                // String keys are quoted like string values, and other key types are written with
                // String.valueOf.
                return getEscapedString(value);
            default:
                return String.valueOf(value);
        }
    }

    private String stringSetToString(GmSetProperty<String> stringSetProperty, long index) {
        Set<String> stringSet = stringSetProperty.GET(index);
        ArrayList<String> escapedStrings = new ArrayList<>(stringSet.size());
        for (Iterator<String> it = stringSet.iterator(); it.hasNext();) {
            String s = it.next();
            escapedStrings.add(getEscapedString(s));
        }
        // Elements come out in the set's iteration order, and an empty set yields an empty string.
        return StringUtils.join(escapedStrings, singleSeparator);
    }

    /**
     * In FLAT_FILE and GRAPHML format the text is written as it is (GraphMLStorer escapes it for
     * XML). Otherwise backslashes, quotes, newlines and tabs are escaped and the whole value is
     * wrapped in quotes, so a"b plus a newline becomes "a\"b\n".
     */
    private String getEscapedString(Object value) {
        // String.valueOf turns a null value into the text null before any escaping.
        String string = String.valueOf(value);
        if (graphConfig.getFormat() == Format.FLAT_FILE || graphConfig.getFormat() == Format.GRAPHML) {
            return string;
        }
        // Backslashes are doubled before the other replacements, because doing it later would also
        // double the backslashes those replacements insert.
        string = string.replace("\\", "\\\\");
        string = string.replace("\"", "\\\"");
        string = string.replace("\n", "\\n");
        string = string.replace("\t", "\\t");
        string = "\"" + string + "\"";
        return string;
    }

}
