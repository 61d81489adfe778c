/*
 * Reads one partition of a line-oriented text file through the virtual file manager and hands each
 * line to a single reused tokenizer, while tracking where in the file it is. A subclass opens
 * secureLineReader with getVertexReader, getEdgeReader or getRowReader before calling parseHeader
 * or hasMoreLines. hasMoreLines fills the shared line field, skipping blank and "#" lines, and the
 * subclass sets it back to null once consumed so the next call reads on. Every GmParseException
 * raised here carries lineNumber and errorOffset. errorOffset is reset to -1 for each new line and
 * nextToken advances it by one per token. In strict mode, sets of raw key tokens reject
 * duplicates.
 */
package oracle.pgx.loaders.files.text.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.SecureLineReader;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.Parser;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.loaders.files.text.tokenizer.PgxStringTokenizer;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class implementing the common functionality to read from different file formats
 */
public abstract class AbstractFileParser implements Parser {

    /**
     * Reader on processed file.
     */
    protected SecureLineReader secureLineReader;
    /**
     * The number of the line read.
     */
    protected long lineNumber = 0;
    /**
     * Index of the token last taken from the current line; -1 means none yet, so the first
     * nextToken call makes it 0.
     */
    protected long errorOffset = -1;

    /**
     * Converts a key token to its id type; read wraps tryRead so a NumberFormatException becomes a
     * GmParseException carrying the caller's line and token position.
     */
    public interface KeyParser<T> {
        default T read(String token, long lineNumber, long errorOffset) throws GmParseException {
            try {
                return tryRead(token);
            } catch (NumberFormatException e) {
                throw new GmParseException(e.getMessage(), lineNumber, errorOffset);
            }
        }

        T tryRead(String token) throws NumberFormatException;

        /**
         * INTEGER maps "42" to 42 and fails on "4x", LONG does the same with long range, STRING
         * returns the token unchanged; any other IdType leaves the switch and throws
         * IllegalArgumentException.
         */
        static KeyParser<?> forType(IdType type) {
            switch (type) {
                case INTEGER:
                    return Integer::parseInt;
                case LONG:
                    return Long::parseLong;
                case STRING:
                    return value -> value;
            }
            throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
        }
    }

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractFileParser.class);

    // VFM instance to read files
    protected final VirtualFileManager vfm = VirtualFileManager.getInstance();

    // Fields for strict error checking
    private final Set<String> vertexKeys;
    /**
     * These sets are created only when strict mode is on and are null otherwise, so the
     * assert*IsUnique methods below may only be called when isStrictModeEnabled is true.
     */
    private final Set<String> edgeKeys;
    private final Set<String> rowKeys;

    // The tokenizer that takes the string and chops into tokens
    private final PgxStringTokenizer tokenizer;

    /**
     * {@link Loader} file format.
     */
    private final Format format;

    /**
     * Attributes for VFM to make it communicate with external services.
     */
    private Map<String, String> attributes;

    /**
     * Passed to the file manager on every stream open, together with attributes.
     */
    private boolean detectGzip;

    /**
     * Flag indicating whether the file(s) has a header.
     */
    protected boolean hasHeader;

    /**
     * One URI per partition, indexed by partition; the table constructor points all three at the
     * same list, while the graph constructor leaves rowUris unset.
     */
    private List<String> vertexUris;
    private List<String> edgeUris;
    private List<String> rowUris;
    /**
     * Index defining the partition of the file to read.
     */
    private int partition;

    // values used statefully by subclasses
    protected final LoaderVertex vertex;
    /**
     * Single element instances reused for every record: each parse clears and refills them, so a
     * caller must finish with a returned element before asking for the next one.
     */
    protected final LoaderEdge edge;
    protected final LoaderRow row;
    protected final KeyParser<?> edgeKeyReader;
    protected final KeyParser<?> vertexKeyReader;
    protected final KeyParser<?> rowKeyReader;
    protected final boolean isStrictModeEnabled;
    protected final boolean isEdgeLabelLoadingEnabled;
    protected final boolean isVertexLabelsLoadingEnabled;

    protected List<GraphPropertyConfig> vertexProps;
    protected List<GraphPropertyConfig> edgeProps;
    protected List<GraphPropertyConfig> rowProps;
    /**
     * Current unconsumed line; null means hasMoreLines must read another one, and it stays null at
     * end of input.
     */
    protected String line;
    /**
     * URI of the stream opened most recently, used to name the file in error messages.
     */
    protected String filename;

    /**
     * Graph files take separate vertex and edge property counts and no row properties; edge keys
     * are parsed as LONG and no row key parser is built.
     */
    public AbstractFileParser(AbstractFileGraphConfig cfg, int partition) {
        this(cfg.getFormat(), cfg.getSeparator(),
                cfg.numNodeProperties(), cfg.numEdgeProperties(), 0,
                cfg.getVertexIdType(), IdType.LONG, null,
                false, cfg.getLoading().isStrictMode(), cfg.isEdgeLabelLoadingEnabled(), cfg.isVertexLabelsLoadingEnabled());

        // Partition, URIs, property lists and stream options are set after delegation, because the
        // private constructor only builds the elements, key parsers, key sets and tokenizer.
        this.partition = partition;
        vertexUris = cfg.getVertexUris();
        edgeUris = cfg.getEdgeUris();
        vertexProps = cfg.getVertexProps();
        edgeProps = cfg.getEdgeProps();
        rowProps = Collections.emptyList();
        attributes = cfg.getAttributes();
        detectGzip = cfg.isDetectGzip();
        hasHeader = cfg.isHeader();
    }

    /**
     * Tables share one URI list, property list and id type across vertices and rows (edge keys are
     * always LONG); a row key parser exists only when the config has keys.
     */
    public AbstractFileParser(AbstractFileTableConfig cfg, int partition) {
        this(cfg.getFormat(), cfg.getSeparator(),
                cfg.numProperties(), cfg.numProperties(), cfg.numProperties(),
                cfg.getIdType(), IdType.LONG, cfg.getIdType(),
                cfg.hasKeys(), cfg.getLoading().isStrictMode(), cfg.isLabelLoadingEnabled(), cfg.isLabelLoadingEnabled());

        this.partition = partition;
        vertexUris = cfg.getUris();
        edgeUris = cfg.getUris();
        rowUris = cfg.getUris();
        vertexProps = cfg.getProps();
        edgeProps = cfg.getProps();
        rowProps = cfg.getProps();
        attributes = cfg.getAttributes();
        detectGzip = cfg.isDetectGzip();
        hasHeader = cfg.isHeader();
    }

    /**
     * The tokenizer is chosen from format and separator, plus whether vertex labels are loaded and
     * whether vertices have any properties.
     */
    private AbstractFileParser(Format format, String separator, int numVertexProperties, int numEdgeProperties,
                               int numRowProperties, IdType vertexIdType, IdType edgeIdType, IdType rowIdType,
                               boolean hasRowKeys, boolean isStrictModeEnabled, boolean isEdgeLabelLoadingEnabled,
                               boolean isVertexLabelsLoadingEnabled) {
        this.format = format;
        this.isStrictModeEnabled = isStrictModeEnabled;
        this.isEdgeLabelLoadingEnabled = isEdgeLabelLoadingEnabled;
        this.isVertexLabelsLoadingEnabled = isVertexLabelsLoadingEnabled;
        this.vertex = new LoaderVertex(numVertexProperties);
        this.edge = new LoaderEdge(numEdgeProperties);
        this.row = new LoaderRow(numRowProperties);
        this.vertexKeys = isStrictModeEnabled ? new HashSet<>() : null;
        this.edgeKeys = isStrictModeEnabled ? new HashSet<>() : null;
        this.rowKeys = isStrictModeEnabled ? new HashSet<>() : null;
        this.vertexKeyReader = KeyParser.forType(vertexIdType);
        this.edgeKeyReader = KeyParser.forType(edgeIdType);
        // Left null when there are no row keys, so readRowKey must not be called in that case.
        this.rowKeyReader = hasRowKeys ? KeyParser.forType(rowIdType) : null;
        boolean hasVertexLabels = isVertexLabelsLoadingEnabled;
        boolean hasVertexProperties = numVertexProperties > 0;
        // set delimiter default to whitespace
        separator = (separator == null ? "\t " : separator);
        tokenizer = PgxStringTokenizer.getTokenizer(format, separator, hasVertexProperties, hasVertexLabels);
    }

    protected SecureLineReader getVertexReader() throws IOException {
        return new SecureLineReader(getVertexStreamReader());
    }

    protected InputStreamReader getVertexStreamReader() throws IOException {
        // filename is assigned before the stream is opened, so an open failure reported by the
        // caller names the URI that was tried; a partition index past the list end throws from
        // get.
        filename = vertexUris.get(partition);
        return getStreamReaderFromUri(filename);
    }

    protected SecureLineReader getEdgeReader() throws IOException {
        return new SecureLineReader(getEdgeStreamReader());
    }

    protected InputStreamReader getEdgeStreamReader() throws IOException {
        filename = edgeUris.get(partition);
        return getStreamReaderFromUri(filename);
    }

    protected SecureLineReader getRowReader() throws IOException {
        return new SecureLineReader(getRowStreamReader());
    }

    protected InputStreamReader getRowStreamReader() throws IOException {
        filename = rowUris.get(partition);
        return getStreamReaderFromUri(filename);
    }

    private InputStreamReader getStreamReaderFromUri(String uri) throws IOException {
        // The stream is opened with gzip detection and the configured attributes, then decoded
        // with the charset from PgxCharset.
        InputStream is = vfm.getInputStream(uri, detectGzip, attributes);
        return new InputStreamReader(is, PgxCharset.getCharset());
    }

    /**
     * Guards every read path against use before a reader has been opened.
     */
    private void validateReader() {
        if (secureLineReader == null) {
            throw new IllegalArgumentException("call (prepareLoading / prepareVertexLoading / prepareEdgeLoading) first");
        }
    }

    @Override
    public void close() throws Exception {
        // A close failure is only logged as a warning, so close never fails for I/O reasons.
        try {
            if (secureLineReader != null) {
                LOG.debug("closing file stream");
                secureLineReader.close();
            }
        } catch (IOException e) {
            LOG.warn("could not close file stream", e);
        }
    }

    @Override
    public void parseHeader() throws LoaderException {
        validateReader();
        // Skipping the header still advances lineNumber, so later line numbers match physical
        // lines: with a header, the first data line reports 2.
        if (hasHeader) {
            try {
                // Skip header line
                secureLineReader.readLine(lineNumber);
            } catch (IOException e) {
                throw new LoaderException(
                    ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename),
                    e
                );
            }
            ++lineNumber;
        }
    }

    @Override
    public boolean hasMoreElements() throws LoaderException {
        try {
            return hasMoreLines();
        } catch (IOException e) {
            throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_THE_FILE", filename), e);
        }
    }

    protected void parseVertexProperties(PgxStringTokenizer tokenizer) throws GmParseException {
        parseProperties(tokenizer, vertexProps, vertex, "WRONG_NO_OF_NODE_PROPERTIES");
    }

    protected void parseEdgeProperties(PgxStringTokenizer tokenizer) throws GmParseException {
        parseProperties(tokenizer, edgeProps, edge, "WRONG_NO_OF_EDGE_PROPERTIES");
    }

    protected void parseRowProperties(PgxStringTokenizer tokenizer) throws GmParseException {
        parseProperties(tokenizer, rowProps, row, "WRONG_NO_OF_ROW_PROPERTIES");
    }

    /**
     * Reads exactly propConfigs.size() tokens into property slots 0 to n-1; any extra tokens stay
     * in the tokenizer for the caller. With 3 properties and only 2 tokens left, the error reports
     * index 2, count 3 and the second value read (null if none was read).
     */
    private void parseProperties(PgxStringTokenizer tokenizer, List<GraphPropertyConfig> propConfigs, LoaderElement element, String errorMessage) throws GmParseException {
        int numProperties = propConfigs.size();
        String value = null;
        for (int propId = 0; propId < numProperties; propId++) {
            if (!tokenizer.hasMoreTokens()) {
                throw new GmParseException(
                        ErrorMessages.getMessage(errorMessage, propId, numProperties, value),
                        lineNumber, errorOffset);
            }
            value = nextToken(tokenizer);
            element.setProperty(propId, value);
        }
    }

    /**
     * A line is read only when line is null, so repeated calls without consuming the line neither
     * skip nor re-read anything. Skipped lines still count: after the header (lineNumber 1), a
     * blank line then a data line leave lineNumber at 3, the data line's 1-based number.
     */
    protected boolean hasMoreLines() throws IOException {
        validateReader();
        if (line == null) {
            do {
                line = secureLineReader.readLine(lineNumber);
                lineNumber++;
            } while (isLineInvalid(line));

            // Traces only lines whose number is a multiple of one million, to keep trace output
            // small on large files.
            if (lineNumber % 1_000_000 == 0) {
                LOG.trace("Line {} = {}", lineNumber, line);
            }

            // A fresh line has no tokens consumed yet, so the offset goes back to -1.
            errorOffset = -1;
        }
        return line != null;
    }

    /**
     * Null (end of input) never counts as invalid, which is what ends the read loop in
     * hasMoreLines.
     */
    protected boolean isLineInvalid(String line) {
        return line != null && shouldSkipLine(line);
    }

    private boolean shouldSkipLine(String line) {
        // skip empty lines and lines starting with "#" sign (comments)
        return line.length() == 0 || line.startsWith("#");
    }

    /**
     * Keys are compared as raw token strings, so "7" and "007" count as different vertices even
     * when ids are integers.
     */
    protected final void assertVertexIsUnique(String vertexKey) throws GmParseException {
        assert vertexKeys != null;
        if (!vertexKeys.add(vertexKey)) {
            throw new GmParseException(ErrorMessages.getMessage("VERTEX_ALREADY_DEFINED", vertexKey),
                lineNumber, errorOffset);
        }
    }

    protected final void assertEdgeIsUnique(String edgeKey) throws GmParseException {
        assert edgeKeys != null;
        if (!edgeKeys.add(edgeKey)) {
            throw new GmParseException(ErrorMessages.getMessage("EDGE_ALREADY_EXISTS", edgeKey),
                lineNumber, errorOffset);
        }
    }

    protected final void assertRowIsUnique(String rowKey) throws GmParseException {
        assert rowKeys != null;
        if (!rowKeys.add(rowKey)) {
            throw new GmParseException(ErrorMessages.getMessage("ROW_ALREADY_EXISTS", rowKey),
                lineNumber, errorOffset);
        }
    }

    /**
     * Always returns the same tokenizer instance with its input replaced, so tokens left from the
     * previous line are discarded.
     */
    protected final PgxStringTokenizer getPgxStringTokenizerForLine(String line) {
        tokenizer.setString(line);
        return tokenizer;
    }

    /**
     * A missing token raises ERROR_IN_FORMAT with the format. Otherwise errorOffset is raised
     * before reading, so a tokenizer failure reports the index of the token being read: after a
     * reset, the first token is 0 and the third is 2.
     */
    protected final String nextToken(PgxStringTokenizer tokenizer) throws GmParseException {
        if (!tokenizer.hasMoreTokens()) {
            throw new GmParseException(ErrorMessages.getMessage("ERROR_IN_FORMAT", format),
                    lineNumber, errorOffset);
        }

        try {
            // increase errorOffset to provide correct index to the exception
            // as if all tokens are present
            errorOffset += 1;
            return tokenizer.nextToken();
        } catch (GmParseException e) {
            // rethrow with the current line number and token offset
            throw new GmParseException(e.getMessage(), lineNumber, errorOffset);
        }
    }

    /**
     * Uses the current errorOffset, so calling this right after nextToken for the key makes an
     * error point at that key's token.
     */
    public final Object readVertexKey(String token) throws GmParseException {
        return vertexKeyReader.read(token, lineNumber, errorOffset);
    }

    /**
     * Same as above but with a caller-supplied parser instead of the configured vertex key parser.
     */
    public final Object readVertexKey(KeyParser<?> vertexKeyReader, String token) throws GmParseException {
        return vertexKeyReader.read(token, lineNumber, errorOffset);
    }

    /**
     * The cast requires the edge key parser to yield Long, which both constructors guarantee by
     * using LONG.
     */
    public final Long readEdgeKey(String token) throws GmParseException {
        return (Long) edgeKeyReader.read(token, lineNumber, errorOffset);
    }

    /**
     * Requires a row key parser, which exists only for table configs that have keys.
     */
    public final Object readRowKey(String token) throws GmParseException {
        return rowKeyReader.read(token, lineNumber, errorOffset);
    }
}
