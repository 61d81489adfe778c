/*
 * Writes a graph, its vertex and edge properties and optional labels to one binary file, section
 * by section in a fixed order. storeGraphAndProperties first fills the shared header with counts
 * and element widths. storeGraphAndPropertiesInternal then estimates the output size, opens a
 * write adapter and calls storeGraph, which writes every section. If the adapter runs past its
 * estimate, the held resources and dictionary pool are cleared and the whole store restarts with
 * writeMode.getNext(); a failure in OUTPUT_STREAM mode is not retried. Property writers register
 * dictionaries in dictWritingPool, so the shared pools section can only be written after all
 * properties.
 */
package oracle.pgx.loaders.files.binary;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableCollection;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.loaders.files.text.FileStorer;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.LongArrayToIntArrayWrapper;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;

public final class PgbStorer extends FileStorer {

    /**
     * Counts and element widths for the current store; set in storeGraphAndProperties before any
     * section is written, then read by the header, begin array and vertex key writers.
     */
    private PgbFileHeader header = new PgbFileHeader();
    /**
     * Encoding marker written just before the string vertex keys, telling the reader that each key
     * follows as a length and its bytes.
     */
    private static final int STORE_STRING_NODE_KEYS_SIMPLE = 0x0;
    /**
     * Collects the dictionaries registered while properties are written; storeSharedPools writes
     * them out, and reset empties the pool before a retry so a second attempt does not reuse the
     * first one's entries.
     */
    private final DictionaryForWritingPool dictWritingPool = new DictionaryForWritingPool();

    /**
     * The {@link FileGraphConfig} used to configure the Storer
     */
    private final FileGraphConfig config;

    /**
     * Holds resources opened while properties are stored; they are closed before a retry and again
     * in close.
     */
    private final AutoCloseableCollection<StorerException> resources = new
            AutoCloseableCollection<>(StorerException.class);

    public PgbStorer(TaskContext origin, FileGraphConfig config) {
        super(origin, config);
        this.config = config;
    }

    /**
     * The returned value is the first int of every file this class writes.
     */
    protected int getMagicWord() {
        return PgbConstants.MAGIC_WORD;
    }

    @Override
    public void storeGraphAndProperties(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps, boolean overwrite)
            throws StorerException {
        // Passing null labels makes the components byte mark both label sections absent, so
        // storeGraph skips them.
        storeGraphAndProperties(g, vertexProps, edgeProps, null, null, overwrite);
    }

    @Override
    public void storeGraphAndProperties(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
                                        GmSetProperty<String> vertexLabels,
                                        GmStringProperty edgeLabel,
                                        boolean overwrite) throws StorerException {
        this.header.numNodes = g.numNodes();
        this.header.numEdges = g.numEdges();
        // Vertex ids are always written as ints, while the edge width depends on the edge count.
        this.header.nodeSize = Integer.BYTES;
        // Edges are 4 bytes wide only below Integer.MAX_VALUE; for example 5 edges gives 4 bytes,
        // and exactly Integer.MAX_VALUE edges already switches to 8.
        if (this.header.numEdges < Integer.MAX_VALUE) {
            this.header.edgeSize = Integer.BYTES;
        } else {
            this.header.edgeSize = Long.BYTES;
        }

        // Null maps become empty ones so the estimation, the counts and the property loops work
        // with zero properties.
        if (vertexProps == null) {
            vertexProps = new PropertyMap();
        }

        if (edgeProps == null) {
            edgeProps = new PropertyMap();
        }

        // Default mode: original estimation
        storeGraphAndPropertiesInternal(
                g, vertexProps, edgeProps, vertexLabels, edgeLabel, overwrite, PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION);
    }

    private void storeGraphAndPropertiesInternal(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
                                                 GmSetProperty<String> vertexLabels,
                                                 GmStringProperty edgeLabel,
                                                 boolean overwrite,
                                                 PgbStorerUtils.WriteMode writeMode)
            throws StorerException {
        LOG.debug("Write mode: {}", writeMode);

        // Only ORIGINAL_ESTIMATION computes a real size; every later mode passes Long.MAX_VALUE as
        // the estimate.
        final long estimation = (writeMode == PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION) ?
                getSizeEstimation(g, vertexProps, edgeProps, vertexLabels, edgeLabel) :
                Long.MAX_VALUE;



        // try-with-resources closes the adapter before a catch block runs, so a retry always opens
        // a fresh adapter.
        try (final PgbWriteAdapter dataAdapter = getDataAdapterForWrite(overwrite, estimation, writeMode)) {
            storeGraph(g, vertexProps, edgeProps, vertexLabels, edgeLabel, dataAdapter);
        } catch (MemoryMapperOutOfBoundsException e) {
            // A too-small estimate is not fatal here; the retry may recurse through further modes.
            retryOnFailedEstimation(g, vertexProps, edgeProps, vertexLabels, edgeLabel, writeMode, e);
        } catch (IOException e) {
            throw new StorerException(ErrorMessages.getMessage("STORING_GRAPH_FAILED"), e);
        }
    }

    // If the estimation failed, retry with the next write mode; OUTPUT_STREAM is not retried
    private void retryOnFailedEstimation(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
                                         GmSetProperty<String> vertexLabels,
                                         GmStringProperty edgeLabel,
                                         PgbStorerUtils.WriteMode writeMode,
                                         MemoryMapperOutOfBoundsException e) throws StorerException {

        if (writeMode == PgbStorerUtils.WriteMode.OUTPUT_STREAM) {
            throw new StorerException(ErrorMessages.getMessage("STORING_GRAPH_FAILED"), e);
        }

        LOG.warn("Falling back due to wrong estimation: ", e);

        // only reset if there can be a retry
        resources.close(); // release the resources held by the previous attempt
        reset(); // and the dictionaries it registered

        // overwrite is forced to true because the failed attempt may already have created the
        // target file.
        storeGraphAndPropertiesInternal(
                g, vertexProps, edgeProps, vertexLabels, edgeLabel, true, writeMode.getNext());

    }

    /**
     * The section order below is the file layout: header, begin array, node index array,
     * components byte, optional keys, properties, optional labels, shared pools, property names.
     */
    private void storeGraph(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
                            GmSetProperty<String> vertexLabels,
                            GmStringProperty edgeLabel,
                            PgbWriteAdapter dataAdapter) throws IOException, StorerException {
        storeFileHeader(dataAdapter, g);
        storeBeginArray(dataAdapter, g);
        storeNodeIdxArray(dataAdapter, g);
        storeComponents(dataAdapter, g, vertexLabels, edgeLabel);
        // Key sections exist only for non-identity mappings; the components byte written just
        // before records which ones follow.
        if (!g.isIdentityVertexKeyMapping()) {
            storeVertexKey(dataAdapter, g);
        }
        if (!g.isIdentityEdgeKeyMapping()) {
            storeEdgeKeys(dataAdapter, g);
        }
        storeVertexProperties(dataAdapter, vertexProps);
        storeEdgeProperties(dataAdapter, edgeProps);
        if (vertexLabels != null) {
            storeVertexLabels(dataAdapter, vertexLabels);
        }
        if (edgeLabel != null) {
            storeEdgeLabel(dataAdapter, edgeLabel);
        }
        // Must follow every property and label section, because those writers fill
        // dictWritingPool.
        storeSharedPools(dataAdapter);
        storePropertyNames(dataAdapter);
    }

    private void storePropertyNames(PgbWriteAdapter dataAdapter) throws IOException {
        final Charset charset = PgxCharset.getCharset();

        List<byte[]> vertexPropertyBytes = PgbStorerUtils.encodePropertyNames(config.getVertexProps(), charset);
        List<byte[]> edgePropertyBytes = PgbStorerUtils.encodePropertyNames(config.getEdgeProps(), charset);

        // The length counts one int per name plus its encoded bytes; for example vertex properties
        // "age" and "name" in a one-byte charset and no edge properties give 2*4 + 3 + 4 = 15.
        long propertySectionLength = 0;
        propertySectionLength += (long) Integer.BYTES * config.getVertexProps().size();
        propertySectionLength += (long) Integer.BYTES * config.getEdgeProps().size();

        propertySectionLength += vertexPropertyBytes.stream().mapToLong(array -> array.length).sum();
        propertySectionLength += edgePropertyBytes.stream().mapToLong(array -> array.length).sum();

        // The section length is written before the names so a reader can size or skip the section.
        dataAdapter.writeLong(propertySectionLength);

        PgbStorerUtils.storePropertyNames(dataAdapter, vertexPropertyBytes);
        PgbStorerUtils.storePropertyNames(dataAdapter, edgePropertyBytes);
    }

    /**
     * Layout: magic word, node width, edge width, vertex count, then the edge count with the width
     * chosen in storeGraphAndProperties.
     */
    private void storeFileHeader(PgbWriteAdapter dataAdapter, GmGraph g) throws IOException {
        dataAdapter.writeInt(getMagicWord());
        dataAdapter.writeInt(this.header.nodeSize);
        dataAdapter.writeInt(this.header.edgeSize);
        dataAdapter.writeInt(g.numNodes());

        if (this.header.edgeSize == Integer.BYTES) {
            dataAdapter.writeInt((int) g.numEdges());
        } else {
            dataAdapter.writeLong(g.numEdges());
        }
    }

    private void storeBeginArray(PgbWriteAdapter dataAdapter, GmGraph g) throws IOException {
        // With 4-byte edges the begin array is written through a wrapper that narrows each long to
        // an int; otherwise it is copied as longs.
        if (this.header.edgeSize == Integer.BYTES) {
            dataAdapter.copyFromArray(new LongArrayToIntArrayWrapper(g.getBegin()));
        } else {
            dataAdapter.copyFromArray(g.getBegin());
        }
    }

    private void storeNodeIdxArray(PgbWriteAdapter dataAdapter, GmGraph g) throws IOException {
        dataAdapter.copyFromArray(g.getNodeIdx());
    }

    private void storeComponents(PgbWriteAdapter dataAdapter, GmGraph g, GmSetProperty<String> vertexLabels,
                                 GmStringProperty edgeLabel) throws IOException {
        // The five flags are packed into one byte; the last flag is always set by this storer.
        ComponentFlags flags = new ComponentFlags(
                !g.isIdentityVertexKeyMapping(),
                !g.isIdentityEdgeKeyMapping(),
                vertexLabels != null,
                edgeLabel != null,
                true
        );
        dataAdapter.writeByte(flags.toByte());
    }


    /**
     * Writes a type code, then one key per vertex; each cast matches the mapping class for that
     * key type, and any other key type throws.
     */
    private void storeVertexKey(PgbWriteAdapter dataAdapter, GmGraph g) throws StorerException, IOException {
        if (g.getVertexKeyType() == IdType.INTEGER) {
            dataAdapter.writeInt(PgbConstants.INT_TYPE);
            storeIntVertexKeys(dataAdapter, (IntVertexKeyMappingImpl) g.getVertexKeyMapping());
        } else if (g.getVertexKeyType() == IdType.LONG) {
            dataAdapter.writeInt(PgbConstants.LONG_TYPE);
            storeLongVertexKeys(dataAdapter, (LongVertexKeyMapping) g.getVertexKeyMapping());
        } else if (g.getVertexKeyType() == IdType.STRING) {
            dataAdapter.writeInt(PgbConstants.STRING_TYPE);
            storeStringVertexKeys(dataAdapter, (StringVertexKeyMapping) g.getVertexKeyMapping());
        } else {
            throw new StorerException(
                    ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", g.getVertexKeyType()));
        }
    }

    private void storeEdgeKeys(PgbWriteAdapter dataAdapter, GmGraph g) throws IOException {
        // These asserts are only checked when assertions are enabled; the edge keys are always
        // tagged as long.
        assert g.getEdgeKeyType() == IdType.LONG;
        dataAdapter.writeInt(PgbConstants.LONG_TYPE);
        assert !g.isIdentityEdgeKeyMapping();
        EdgeKeyMappingImpl edgeKeys = (EdgeKeyMappingImpl) g.getEdgeKeyMapping();
        dataAdapter.copyFromArray(edgeKeys.getArray());
    }

    private void storeIntVertexKeys(PgbWriteAdapter dataAdapter, IntVertexKeyMappingImpl mapping) throws IOException {
        // Keys are written for vertex ids 0 to numNodes - 1; the index is cast to int since vertex
        // ids are ints.
        dataAdapter.writeArrayInt(header.numNodes, (index) -> mapping.idToIntKey((int) index));
    }

    private void storeLongVertexKeys(PgbWriteAdapter dataAdapter, LongVertexKeyMapping mapping) throws IOException {
        dataAdapter.writeArrayLong(header.numNodes, (index) -> mapping.idToLongKey((int) index));
    }

    private void storeStringVertexKeys(PgbWriteAdapter dataAdapter, StringVertexKeyMapping mapping) throws IOException {
        assert mapping.getType() == IdType.STRING;
        final Charset charset = PgxCharset.getCharset();

        dataAdapter.writeInt(STORE_STRING_NODE_KEYS_SIMPLE);

        // The first pass sums only the encoded key bytes, not the int length written before each
        // key; for keys "a" and "bc" the stored length is 3 while 11 bytes follow.
        long length = 0;
        for (int i = 0; i < header.numNodes; ++i) {
            String key = mapping.idToKey(i);
            length += key.getBytes(charset).length;
        }

        dataAdapter.writeLong(length);

        // Each key is encoded a second time here rather than kept from the first pass, so the
        // first pass holds no byte arrays.
        for (int i = 0; i < header.numNodes; ++i) {
            String key = mapping.idToKey(i);
            byte[] stringData = key.getBytes(charset);
            dataAdapter.writeInt(stringData.length);
            dataAdapter.copyFromArray(stringData);
        }
    }

    private void storeVertexProperties(PgbWriteAdapter dataAdapter, PropertyMap properties)
            throws StorerException, IOException {
        final int numVertexProps = properties.size();
        // The count is written first, then validatePropertyCount compares it with the number of
        // properties in the config.
        dataAdapter.writeInt(numVertexProps);
        PgbStorerUtils.validatePropertyCount(numVertexProps, config.numNodeProperties(), EntityType.VERTEX);
        storeProperties(dataAdapter, properties);
    }

    private void storeEdgeProperties(PgbWriteAdapter dataAdapter, PropertyMap properties)
            throws StorerException, IOException {
        final int numEdgeProps = properties.size();
        dataAdapter.writeInt(numEdgeProps);
        PgbStorerUtils.validatePropertyCount(numEdgeProps, config.numEdgeProperties(), EntityType.EDGE);
        storeProperties(dataAdapter, properties);
    }

    private void storeProperties(PgbWriteAdapter dataAdapter, PropertyMap properties)
            throws StorerException, IOException {
        // Dictionaries go into dictWritingPool and opened resources into resources, both emptied
        // between retries.
        PgbStorerUtils.storeProperties(getDataStructureFactory(), resources, dataAdapter, dictWritingPool,
                properties);
    }

    private void storeVertexLabels(PgbWriteAdapter dataAdapter, GmSetProperty<String> vertexLabels)
            throws IOException {
        final BinNodeLabelsWriter nodeLabelsWriter = new BinNodeLabelsWriter(getDataStructureFactory(), dataAdapter,
                vertexLabels);
        final int labelType = PgbConstants.STRING_SET_TYPE;
        // The size is taken from the writer before writing so the label section can be laid out as
        // type, size, then data.
        final long dataSize = nodeLabelsWriter.getSize();
        dataAdapter.writeInt(labelType);
        dataAdapter.writeLong(dataSize);
        nodeLabelsWriter.write();
    }

    private void storeEdgeLabel(PgbWriteAdapter dataAdapter, GmStringProperty edgeLabel) throws IOException,
            StorerException {
        // A graph file has no label encoding field, so the loader reads one id per edge, also for a
        // single-value label.
        final BinPropertyWriter<?> edgeLabelWriter = BinPropertyWriter.createBinPropertyWriter(
                getDataStructureFactory(), PropertyType.STRING, 0, dataAdapter, edgeLabel, null);
        // The edge label is written as a string property under the plain string type code, while
        // vertex labels use the string set code.
        final int labelType = PgbConstants.STRING_TYPE;
        final long dataSize = edgeLabelWriter.getSize();
        dataAdapter.writeInt(labelType);
        dataAdapter.writeLong(dataSize);
        edgeLabelWriter.writeProperty();
    }

    private void storeSharedPools(PgbWriteAdapter dataAdapter) throws IOException {
        PgbStorerUtils.storeSharedPools(dataAdapter, dictWritingPool);
    }


    private static long getSizeEstimation(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
                                          GmSetProperty<String> vertexLabels,
                                          GmStringProperty edgeLabel) throws StorerException {
        // The estimate starts from the fixed fields and each table estimation adds to the running
        // total it is given.
        long size = PgbConstants.PGB_TOTAL_FIXED_FIELDS_SIZE_ESTIMATE; // base size before the vertex and edge tables

        size = PgbStorerUtils.getVertexTableSizeEstimation(g.getMainVertexTable(), vertexProps, vertexLabels, size);
        size = PgbStorerUtils.getEdgeTableSizeEstimation(g.getMainEdgeTable(), edgeProps, edgeLabel, size);

        LOG.debug("Estimated size: {}", size);

        return size;
    }

    /**
     * Clears the dictionaries of a failed attempt; resources are closed separately before it is
     * called.
     */
    public void reset() {
        dictWritingPool.reset();
    }

    private PgbWriteAdapter getDataAdapterForWrite(boolean overwrite,
                                                   long sizeEstimation,
                                                   PgbStorerUtils.WriteMode writeMode) throws IOException {
        final String uri = config.getUri();
        // The supplier opens the output stream only if the chosen mode needs one; checked
        // exceptions from it are rethrown unchanged through rethrow.
        return PgbStorerUtils.getDataAdapterForWrite(
                runtimeConfig,
                vfm,
                uri,
                sizeEstimation,
                writeMode,
                overwrite,
                () -> {
                    try {
                        return getOutputStream(uri, overwrite);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                });
    }

    @Override
    public void close() throws StorerException {
        // Closes the held resources and then the superclass, through a helper that reports
        // failures as StorerException.
        AutoCloseableHelper.closeAll(StorerException.class, resources, super::close);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
