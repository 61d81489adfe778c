/*
 * Writes a vertex, edge or row table, with its keys, labels and properties, as one binary PGB file
 * at the first configured URI. Each public store method records the overwrite flag, fills the
 * header counts and sizes, and then writes through an adapter sized by an up-front estimate. If a
 * MemoryMapperOutOfBoundsException escapes a write, resources are closed, the dictionary pool is
 * reset and the whole table is written again in the next write mode. Once the OUTPUT_STREAM mode
 * fails, the failure is raised. The header, dictionary pool and resource collection are instance
 * state that every store call overwrites or refills.
 */
package oracle.pgx.loaders.files.binary;

import java.io.BufferedWriter;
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
import oracle.pgx.config.FileTableConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.loaders.files.text.FileTableStorer;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.keymapping.IntKeyMapping;
import oracle.pgx.runtime.keymapping.LongKeyMapping;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.util.arrays.LongArrayToIntArrayWrapper;
import oracle.pgx.runtime.vertexkeymapping.IntVertexKeyMappingImpl;
import oracle.pgx.runtime.vertexkeymapping.LongVertexKeyMapping;
import oracle.pgx.runtime.vertexkeymapping.StringVertexKeyMapping;

public final class PgbTableStorer extends FileTableStorer {
    /**
     * Counts and element sizes that the protected store methods fill in and storeFileHeader
     * writes; the key writers also read numNodes and numRows from here, so it must be set before
     * any section is written.
     */
    private PgbFileHeader header;

    /**
     * Tag written ahead of string vertex keys to select the layout of one length-prefixed entry
     * per key.
     */
    private static final int STORE_STRING_NODE_KEYS_SIMPLE = 0;

    /**
     * Collects dictionary data while properties are written; storeSharedPools emits it after the
     * labels, and reset clears it before a retry.
     */
    private final DictionaryForWritingPool dictWritingPool;

    /**
     * Holds closeables registered by PgbStorerUtils.storeProperties; they are closed before a
     * retry and again in close.
     */
    private final AutoCloseableCollection<StorerException> resources;

    public PgbTableStorer(TaskContext origin, FileTableConfig config) {
        super(origin, config);
        this.header = new PgbFileHeader();
        this.dictWritingPool = new DictionaryForWritingPool();
        this.resources = new AutoCloseableCollection<>(StorerException.class);
    }

    protected int getMagicWord() {
        return PgbConstants.PGB_HET_MAGIC_WORD;
    }

    /**
     * Records overwrite before delegating, because getDataAdapterForWrite reads that field when it
     * opens the target.
     */
    @Override
    public final void storeVertexTable(GmVertexTableWithProperties vertexTableWithProperties, boolean overwrite)
            throws StorerException {
        this.overwrite = overwrite;
        storeVertexTable(
                vertexTableWithProperties.getVertexTable(),
                vertexTableWithProperties.getVertexPropertiesWithNames(),
                vertexTableWithProperties.getVertexLabels()
        );
    }

    /**
     * Vertex tables carry no edges or rows, so those counts are zero; node and edge sizes stay at
     * 4 bytes and rowSize at 8 bytes.
     */
    protected void storeVertexTable(
            GmVertexTable vertexTable,
            PropertyMap vertexProperties,
            GmSetProperty<String> vertexLabels
    )
            throws StorerException {
        this.header.numNodes = vertexTable.numVertices();
        this.header.nodeSize = Integer.BYTES;
        this.header.numEdges = 0L;
        this.header.edgeSize = Integer.BYTES;
        this.header.numRows = 0;
        this.header.rowSize = Long.BYTES;

        // A null map becomes an empty one so that storeProperties writes a count of zero instead
        // of failing.
        if (vertexProperties == null) {
            vertexProperties = new PropertyMap();
        }


        // Every store starts in ORIGINAL_ESTIMATION mode; later modes are reached only through
        // retryOnFailedEstimation.
        storeVertexTableInternal(vertexTable, vertexProperties, vertexLabels, PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION);
    }

    @Override
    public final void storeEdgeTable(GmEdgeTableWithProperties edgeTableWithProperties, boolean overwrite)
            throws StorerException {
        this.overwrite = overwrite;
        storeEdgeTable(
                edgeTableWithProperties.getEdgeTable(),
                edgeTableWithProperties.getSourceTable().getVertexTable(),
                edgeTableWithProperties.getDestinationTable().getVertexTable(),
                edgeTableWithProperties.getEdgePropertiesWithNames(),
                edgeTableWithProperties.getEdgeLabel()
        );
    }

    /**
     * numNodes comes from the source vertex table only; numEdges decides whether edge counts and
     * begin offsets are written in 4 or 8 bytes.
     */
    protected void storeEdgeTable(
            GmEdgeTable edgeTable,
            GmVertexTable sourceVertexTable,
            GmVertexTable destinationVertexTable,
            PropertyMap edgeProperties,
            GmStringProperty edgeLabel
    )
            throws StorerException {
        this.header.numNodes = sourceVertexTable.numVertices();
        this.header.numEdges = edgeTable.numEdges();
        this.header.nodeSize = Integer.BYTES;
        // For example, 3,000,000,000 edges is not below Integer.MAX_VALUE, so edgeSize becomes 8
        // and both the header count and the begin array are written as longs.
        if (header.numEdges < Integer.MAX_VALUE) {
            this.header.edgeSize = Integer.BYTES;
        } else {
            this.header.edgeSize = Long.BYTES;
        }
        this.header.numRows = 0;
        this.header.rowSize = Long.BYTES;

        if (edgeProperties == null) {
            edgeProperties = new PropertyMap();
        }
        storeEdgeTableInternal(edgeTable, edgeProperties, edgeLabel, PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION);
    }

    @Override
    public final void storeRowTable(GmRowTableWithProperties rowTable, boolean overwrite) throws StorerException {
        this.overwrite = overwrite;

        storeRowTable(
                rowTable.getEntityTable(),
                rowTable.getPropertiesWithNames()
        );
    }

    /**
     * A row table has no nodes or edges; storeFileHeader later moves numRows and rowSize into the
     * edge slots of the header.
     */
    protected void storeRowTable(
            GmRowTable rowTable,
            PropertyMap rowProperties
    )
            throws StorerException {
        this.header.numNodes = 0;
        this.header.nodeSize = Integer.BYTES;
        this.header.numEdges = 0L;
        this.header.edgeSize = Integer.BYTES;
        this.header.numRows = rowTable.numRows();
        this.header.rowSize = Long.BYTES;

        if (rowProperties == null) {
            rowProperties = new PropertyMap();
        }
        storeRowTableInternal(rowTable, rowProperties, PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION);
    }

    /**
     * Only ORIGINAL_ESTIMATION computes a real size estimate; every later mode passes
     * Long.MAX_VALUE. The try-with-resources closes the adapter before any retry begins, so the
     * failed attempt never holds the target open while the next one runs.
     */
    private void storeVertexTableInternal(
            GmVertexTable vertexTable,
            PropertyMap vertexProperties,
            GmSetProperty<String> vertexLabels,
            PgbStorerUtils.WriteMode writeMode
    )
            throws StorerException {
        LOG.debug("Write mode: {}", writeMode);

        final long estimation = (writeMode == PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION)
                ? PgbStorerUtils.getSizeEstimation(vertexTable, vertexProperties, vertexLabels)
                : Long.MAX_VALUE;
        try (PgbWriteAdapter dataAdapter = getDataAdapterForWrite(estimation, writeMode)) {
            storeVertexTable(
                    vertexTable,
                    vertexProperties,
                    vertexLabels,
                    dataAdapter
            );
        } catch (MemoryMapperOutOfBoundsException e) {
            retryOnFailedEstimation(
                    vertexTable,
                    vertexProperties,
                    vertexLabels,
                    writeMode,
                    e
            );
        } catch (IOException e) {
            throw new StorerException(
                    ErrorMessages.getMessage("STORING_GRAPH_FAILED"),
                    e
            );
        }
    }

    /**
     * Same estimate, write and retry sequence as storeVertexTableInternal, but the estimate uses
     * the edge table, its properties and its label.
     */
    private void storeEdgeTableInternal(
            GmEdgeTable edgeTable,
            PropertyMap edgeProperties,
            GmStringProperty edgeLabel,
            PgbStorerUtils.WriteMode writeMode
    )
            throws StorerException {
        LOG.debug("Write mode: {}", writeMode);

        final long estimation = (writeMode == PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION)
                ? PgbStorerUtils.getSizeEstimation(edgeTable, edgeProperties, edgeLabel)
                : Long.MAX_VALUE;
        try (PgbWriteAdapter dataAdapter = getDataAdapterForWrite(estimation, writeMode)) {
            storeEdgeTable(
                    edgeTable,
                    edgeProperties,
                    edgeLabel,
                    dataAdapter
            );
        } catch (MemoryMapperOutOfBoundsException e) {
            retryOnFailedEstimation(
                    edgeTable,
                    edgeProperties,
                    edgeLabel,
                    writeMode,
                    e
            );
        } catch (IOException e) {
            throw new StorerException(
                    ErrorMessages.getMessage("STORING_GRAPH_FAILED"),
                    e
            );
        }
    }

    /**
     * Same sequence again for row tables, where no label takes part in the estimate.
     */
    private void storeRowTableInternal(
            GmRowTable rowTable,
            PropertyMap rowProperties,
            PgbStorerUtils.WriteMode writeMode
    )
            throws StorerException {
        LOG.debug("Write mode: {}", writeMode);

        final long estimation = (writeMode == PgbStorerUtils.WriteMode.ORIGINAL_ESTIMATION)
                ? PgbStorerUtils.getSizeEstimation(rowTable, rowProperties)
                : Long.MAX_VALUE;
        try (PgbWriteAdapter dataAdapter = getDataAdapterForWrite(estimation, writeMode)) {
            storeRowTable(
                    rowTable,
                    rowProperties,
                    dataAdapter
            );
        } catch (MemoryMapperOutOfBoundsException e) {
            retryOnFailedEstimation(
                    rowTable,
                    rowProperties,
                    writeMode,
                    e
            );
        } catch (IOException e) {
            throw new StorerException(
                    ErrorMessages.getMessage("STORING_GRAPH_FAILED"),
                    e
            );
        }
    }

    /**
     * The three overloads differ only in which internal method they re-enter; the shared cleanup
     * is in prepareRetrial.
     */
    private void retryOnFailedEstimation(
            GmVertexTable vertexTable,
            PropertyMap vertexProperties,
            GmSetProperty<String> vertexLabels,
            PgbStorerUtils.WriteMode writeMode,
            MemoryMapperOutOfBoundsException e
    )
            throws StorerException {
        prepareRetrial(writeMode, e);
        storeVertexTableInternal(
                vertexTable,
                vertexProperties,
                vertexLabels,
                writeMode.getNext()
        );
    }

    private void retryOnFailedEstimation(
            GmEdgeTable edgeTable,
            PropertyMap edgeProperties,
            GmStringProperty edgeLabel,
            PgbStorerUtils.WriteMode writeMode,
            MemoryMapperOutOfBoundsException e
    )
            throws StorerException {
        prepareRetrial(writeMode, e);
        storeEdgeTableInternal(
                edgeTable,
                edgeProperties,
                edgeLabel,
                writeMode.getNext()
        );
    }

    private void retryOnFailedEstimation(
            GmRowTable rowTable,
            PropertyMap rowProperties,
            PgbStorerUtils.WriteMode writeMode,
            MemoryMapperOutOfBoundsException e
    )
            throws StorerException {
        prepareRetrial(writeMode, e);
        storeRowTableInternal(
                rowTable,
                rowProperties,
                writeMode.getNext()
        );
    }

    /**
     * Must run before the retry writes anything. Closing resources releases what the failed
     * attempt opened, and reset empties the dictionary pool so its entries are not written twice.
     * Setting overwrite lets the retry replace whatever the failed attempt left at the same URI.
     */
    private void prepareRetrial(
            PgbStorerUtils.WriteMode writeMode,
            MemoryMapperOutOfBoundsException e
    )
            throws StorerException {
        // OUTPUT_STREAM is treated as the last mode here: an overrun in it ends the store with an
        // exception.
        if (writeMode == PgbStorerUtils.WriteMode.OUTPUT_STREAM) {
            throw new StorerException(
                    ErrorMessages.getMessage("STORING_GRAPH_FAILED"),
                    e
            );
        }
        LOG.warn("Falling back due to wrong estimation: ", e);
        this.resources.close();
        reset();
        this.overwrite = true;
    }

    /**
     * The sequence of calls defines the vertex file layout: header, component flags, optional
     * keys, properties, optional labels, shared pools and property names. The flags byte states
     * whether keys and labels follow, so the flags and the conditional writes must use the same
     * booleans.
     */
    private void storeVertexTable(
            GmVertexTable vertexTable,
            PropertyMap vertexProperties,
            GmSetProperty<String> vertexLabels,
            final PgbWriteAdapter dataAdapter
    )
            throws IOException, StorerException {
        storeFileHeader(dataAdapter, PgbConstants.PGB_HET_VERTEX_TABLE);
        final boolean hasVertexKeys = !vertexTable.isIdentityVertexKeyMapping();
        storeComponents(dataAdapter, hasVertexKeys, vertexLabels != null, true);
        if (hasVertexKeys) {
            storeVertexKeys(dataAdapter, vertexTable);
        }
        storeProperties(dataAdapter, vertexProperties, EntityType.VERTEX);
        if (vertexLabels != null) {
            storeVertexLabels(dataAdapter, vertexLabels);
        }
        storeSharedPools(dataAdapter);
        storePropertyNames(dataAdapter);
    }

    /**
     * Edge files put the begin and node index arrays right after the header, ahead of the
     * component flags. The remaining sections follow the vertex layout, with a single string label
     * in place of a label set.
     */
    private void storeEdgeTable(
            GmEdgeTable edgeTable,
            PropertyMap edgeProperties,
            GmStringProperty edgeLabel,
            final PgbWriteAdapter dataAdapter
    )
            throws IOException, StorerException {
        storeFileHeader(dataAdapter, PgbConstants.PGB_HET_EDGE_TABLE);
        storeBeginArray(dataAdapter, edgeTable);
        storeNodeIdxArray(dataAdapter, edgeTable);
        final boolean hasEdgeKeys = !edgeTable.isIdentityEdgeKeyMapping();
        storeComponents(dataAdapter, hasEdgeKeys, edgeLabel != null, true);
        if (hasEdgeKeys) {
            storeEdgeKeys(dataAdapter, edgeTable);
        }
        storeProperties(dataAdapter, edgeProperties, EntityType.EDGE);
        if (edgeLabel != null) {
            storeEdgeLabel(dataAdapter, edgeLabel);
        }
        storeSharedPools(dataAdapter);
        storePropertyNames(dataAdapter);
    }

    /**
     * Row files pass false for the label flag and have no label section; otherwise they follow the
     * vertex layout.
     */
    private void storeRowTable(
            GmRowTable rowTable,
            PropertyMap rowProperties,
            PgbWriteAdapter dataAdapter
    )
            throws IOException, StorerException {
        storeFileHeader(dataAdapter, PgbConstants.PGB_HET_ROW_TABLE);
        final boolean hasRowKeys = !rowTable.isIdentityRowKeyMapping();
        storeComponents(dataAdapter, hasRowKeys, false, true);
        if (hasRowKeys) {
            storeRowKeys(dataAdapter, rowTable);
        }
        storeProperties(dataAdapter, rowProperties, EntityType.ROW);
        storeSharedPools(dataAdapter);
        storePropertyNames(dataAdapter);
    }

    /**
     * The section length is written ahead of the names and counts 4 bytes per configured property
     * plus the encoded name bytes. For example, "age" and "name" encoded at 3 and 4 bytes give 2*4
     * + 3 + 4 = 15. The names come from tableConfig.getProps(), not from the stored PropertyMap.
     */
    private void storePropertyNames(PgbWriteAdapter dataAdapter) throws IOException {
        final List<byte[]> propertyBytes = PgbStorerUtils.encodePropertyNames(tableConfig.getProps(), charset);
        final long propertySectionLength = (long) Integer.BYTES * tableConfig.getProps().size() + propertyBytes.stream()
                .mapToLong(array -> array.length)
                .sum();
        dataAdapter.writeLong(propertySectionLength);
        PgbStorerUtils.storePropertyNames(dataAdapter, propertyBytes);
    }

    private void storeFileHeader(PgbWriteAdapter dataAdapter, int tableType) throws IOException {
        // The row count is carried in the edge-count slot; rowSize is always 8, so the row count
        // is always written as a long.
        if (tableType == PgbConstants.PGB_HET_ROW_TABLE) {
            header.edgeSize = header.rowSize;
            header.numEdges = header.numRows;
        }
        // Header fields: magic word, format version, table type, node size, edge size, node count,
        // then the edge count in edgeSize bytes.
        dataAdapter.writeInt(getMagicWord());
        dataAdapter.writeInt(PgbConstants.PGB_HET_PGX_3_1_FORMAT);
        dataAdapter.writeInt(tableType);
        dataAdapter.writeInt(header.nodeSize);
        dataAdapter.writeInt(header.edgeSize);
        dataAdapter.writeInt(header.numNodes);

        if (header.edgeSize == Integer.BYTES) {
            dataAdapter.writeInt((int) header.numEdges);
        } else {
            dataAdapter.writeLong(header.numEdges);
        }
    }

    /**
     * When edgeSize is 4, the begin array is viewed through the int wrapper so that each entry
     * takes 4 bytes, matching the size recorded in the header.
     */
    private void storeBeginArray(PgbWriteAdapter dataAdapter, GmEdgeTable edgeTable) throws IOException {
        if (header.edgeSize == Integer.BYTES) {
            dataAdapter.copyFromArray(new LongArrayToIntArrayWrapper(edgeTable.getBegin()));
        } else {
            dataAdapter.copyFromArray(edgeTable.getBegin());
        }
    }

    private void storeNodeIdxArray(PgbWriteAdapter dataAdapter, GmEdgeTable edgeTable) throws IOException {
        dataAdapter.copyFromArray(edgeTable.getNodeIdx());
    }

    /**
     * All three flags are packed into the single byte built by TableComponentFlags.
     */
    private void storeComponents(PgbWriteAdapter dataAdapter, boolean hasKeys, boolean hasLabel,
            boolean hasPropertyNames) throws IOException {
        TableComponentFlags flags = new TableComponentFlags(hasKeys, hasLabel, hasPropertyNames);
        dataAdapter.writeByte(flags.toByte());
    }

    /**
     * A type tag is written before the keys. The mapping is cast according to getVertexKeyType, so
     * the mapping's class must match the reported key type; any other key type throws.
     */
    private void storeVertexKeys(PgbWriteAdapter dataAdapter, GmVertexTable vertexTable)
            throws StorerException, IOException {
        assert !vertexTable.isIdentityVertexKeyMapping();
        switch (vertexTable.getVertexKeyType()) {
            case INTEGER:
                dataAdapter.writeInt(PgbConstants.INT_TYPE);
                storeIntVertexKeys(dataAdapter, (IntVertexKeyMappingImpl) (vertexTable.getVertexKeyMapping()));
                break;
            case LONG:
                dataAdapter.writeInt(PgbConstants.LONG_TYPE);
                storeLongVertexKeys(dataAdapter, (LongVertexKeyMapping) (vertexTable.getVertexKeyMapping()));
                break;
            case STRING:
                dataAdapter.writeInt(PgbConstants.STRING_TYPE);
                storeStringVertexKeys(dataAdapter, (StringVertexKeyMapping) (vertexTable.getVertexKeyMapping()));
                break;
            default:
                throw new StorerException(
                        ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexTable.getVertexKeyType())
                );
        }
    }

    /**
     * Edge keys are asserted to be longs and are copied as a raw array after the LONG_TYPE tag.
     */
    private void storeEdgeKeys(PgbWriteAdapter dataAdapter, GmEdgeTable edgeTable) throws IOException {
        assert edgeTable.getEdgeKeyType() == IdType.LONG;
        dataAdapter.writeInt(PgbConstants.LONG_TYPE);
        assert !edgeTable.isIdentityEdgeKeyMapping();
        final EdgeKeyMappingImpl edgeKeys = (EdgeKeyMappingImpl) edgeTable.getEdgeKeyMapping();
        dataAdapter.copyFromArray(edgeKeys.getArray());
    }

    /**
     * Only INTEGER and LONG row keys are supported; any other type raises a StorerException that
     * reuses the node key message.
     */
    private void storeRowKeys(PgbWriteAdapter dataAdapter, GmRowTable rowTable) throws StorerException, IOException {
        assert !rowTable.isIdentityRowKeyMapping();
        switch (rowTable.getEntityKeyType()) {
            case INTEGER:
                dataAdapter.writeInt(PgbConstants.INT_TYPE);
                storeIntRowKeys(dataAdapter, (IntKeyMapping) rowTable.getRowKeyMapping());
                break;
            case LONG:
                dataAdapter.writeInt(PgbConstants.LONG_TYPE);
                storeLongRowKeys(dataAdapter, (LongKeyMapping) rowTable.getRowKeyMapping());
                break;
            default:
                throw new StorerException(
                        ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", rowTable.getEntityKeyType())
                );
        }
    }

    /**
     * One key per vertex id from 0 to numNodes-1. The long index is cast to int because numNodes
     * is an int.
     */
    private void storeIntVertexKeys(PgbWriteAdapter dataAdapter, IntVertexKeyMappingImpl mapping) throws IOException {
        dataAdapter.writeArrayInt(header.numNodes, index -> mapping.idToIntKey((int) index));
    }

    private void storeLongVertexKeys(PgbWriteAdapter dataAdapter, LongVertexKeyMapping mapping) throws IOException {
        dataAdapter.writeArrayLong(header.numNodes, index -> mapping.idToLongKey((int) index));
    }

    /**
     * The total byte length is written first, so every key is encoded twice: once to sum and once
     * to write. The total excludes the 4-byte length prefix written before each key. For example,
     * keys "a" and "bc" in a one-byte encoding give a total of 3, followed by 1, a, 2, b, c. Keys
     * are encoded with PgxCharset.getCharset(), not with the storer's charset field.
     */
    private void storeStringVertexKeys(PgbWriteAdapter dataAdapter, StringVertexKeyMapping mapping) throws IOException {
        assert mapping.getType() == IdType.STRING;
        Charset charset = PgxCharset.getCharset();
        dataAdapter.writeInt(STORE_STRING_NODE_KEYS_SIMPLE);
        long length = 0;
        for (int i = 0; i < header.numNodes; i++) {
            String key = mapping.idToKey(i);
            length += key.getBytes(charset).length;
        }
        dataAdapter.writeLong(length);
        for (int i = 0; i < header.numNodes; i++) {
            String key = mapping.idToKey(i);
            byte[] stringData = key.getBytes(charset);
            dataAdapter.writeInt(stringData.length);
            dataAdapter.copyFromArray(stringData);
        }
    }

    /**
     * One key per row id from 0 to numRows-1, where numRows was copied into the header before
     * writing.
     */
    private void storeIntRowKeys(PgbWriteAdapter dataAdapter, IntKeyMapping mapping) throws IOException {
        dataAdapter.writeArrayInt(header.numRows, mapping::idToIntKey);
    }

    private void storeLongRowKeys(PgbWriteAdapter dataAdapter, LongKeyMapping mapping) throws IOException {
        dataAdapter.writeArrayLong(header.numRows, mapping::idToLongKey);
    }

    /**
     * The count is written before validation against tableConfig.numProperties for the entity
     * type, so a validation failure happens after the count is already in the output. Property
     * data goes through the shared dictionary pool and registers closeables in resources.
     */
    private void storeProperties(PgbWriteAdapter dataAdapter, PropertyMap properties, EntityType entityType)
            throws StorerException, IOException {
        final int numProperties = properties.size();
        dataAdapter.writeInt(numProperties);
        PgbStorerUtils.validatePropertyCount(numProperties, tableConfig.numProperties(), entityType);
        PgbStorerUtils.storeProperties(getDataStructureFactory(), resources, dataAdapter, dictWritingPool, properties);
    }

    private void storeVertexLabels(
            PgbWriteAdapter dataAdapter,
            GmSetProperty<String> vertexLabels
    )
            throws IOException {
        // store node labels
        final int labelType = PgbConstants.STRING_SET_TYPE;
        dataAdapter.writeInt(labelType);

        // Single-value encoding is chosen only for a SingleValueStringSetProperty that is not
        // using its fallback; every other label set is written raw.
        final int encoding;
        if (vertexLabels instanceof SingleValueStringSetProperty) {
            SingleValueStringSetProperty singleValueStringSetProperty = (SingleValueStringSetProperty) vertexLabels;
            if (singleValueStringSetProperty.isUsingFallback()) {
                encoding = PgbConstants.RAW_ENCODING;
            } else {
                encoding = PgbConstants.SINGLE_VALUE_ENCODING;
            }
        } else {
            encoding = PgbConstants.RAW_ENCODING;
        }
        dataAdapter.writeInt(encoding);

        if (encoding == PgbConstants.SINGLE_VALUE_ENCODING) {
            LOG.debug("Storing single value vertex labels");
            final BinPropertyWriter nodeLabelsWriter =
                    BinPropertyWriter.createBinSingleStringSetPropertyWriter(
                            getDataStructureFactory(),
                            PropertyType.RO_STRING_SET,
                            dataAdapter,
                            vertexLabels
                    );
            // Each writer reports its data size up front; the size is written as a long ahead of
            // the label data.
            final long dataSize = nodeLabelsWriter.getSize();
            dataAdapter.writeLong(dataSize);
            nodeLabelsWriter.writeProperty();
        } else if (encoding == PgbConstants.RAW_ENCODING) {
            final BinNodeLabelsWriter nodeLabelsWriter =
                    new BinNodeLabelsWriter(getDataStructureFactory(), dataAdapter, vertexLabels);
            final long dataSize = nodeLabelsWriter.getSize();
            dataAdapter.writeLong(dataSize);
            nodeLabelsWriter.write();
        }
    }

    /**
     * Unlike vertex labels, one BinEdgeLabelWriter handles both encodings; the chosen encoding is
     * only recorded in the tag written before the data.
     */
    private void storeEdgeLabel(
            PgbWriteAdapter dataAdapter,
            GmStringProperty edgeLabel
    )
            throws IOException, StorerException {
        // store edge label
        final BinEdgeLabelWriter edgeLabelWriter =
                new BinEdgeLabelWriter(getDataStructureFactory(), dataAdapter, edgeLabel);
        final int labelType = PgbConstants.STRING_TYPE;
        dataAdapter.writeInt(labelType);

        final int encoding;
        // Same rule as for vertex labels: single-value encoding only for a
        // SingleValueStringProperty that is not using its fallback.
        if (edgeLabel instanceof SingleValueStringProperty) {
            SingleValueStringProperty single = (SingleValueStringProperty) edgeLabel;
            if (single.isUsingFallback()) {
                encoding = PgbConstants.RAW_ENCODING;
            } else {
                encoding = PgbConstants.SINGLE_VALUE_ENCODING;
            }
        } else {
            encoding = PgbConstants.RAW_ENCODING;
        }
        dataAdapter.writeInt(encoding);
        final long dataSize = edgeLabelWriter.getSize();
        dataAdapter.writeLong(dataSize);
        edgeLabelWriter.write();
    }

    /**
     * Runs after properties and labels, so the pool contains everything those sections added.
     */
    private void storeSharedPools(PgbWriteAdapter dataAdapter) throws IOException {
        PgbStorerUtils.storeSharedPools(dataAdapter, dictWritingPool);
    }

    /**
     * Clears the dictionary pool only; the header and resources are left as they are.
     */
    public void reset() {
        dictWritingPool.reset();
    }

    /**
     * Only the first configured URI is used. The supplier opens an output stream with the current
     * overwrite value when PgbStorerUtils asks for one.
     */
    private PgbWriteAdapter getDataAdapterForWrite(long sizeEstimation, PgbStorerUtils.WriteMode writeMode)
            throws IOException {
        final String uri = tableConfig.getUris().get(0);
        return PgbStorerUtils.getDataAdapterForWrite(
                runtimeConfig,
                vfm,
                uri,
                sizeEstimation,
                writeMode,
                overwrite,
                () -> {
                    // Any Throwable from getOutputStream, checked or not, leaves the lambda
                    // unwrapped through rethrow.
                    try {
                        return getOutputStream(uri, overwrite);
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                }
        );
    }

    /**
     * Text-style partition writing does not apply to this binary format, so this override always
     * throws.
     */
    @Override
    protected void storeTablePartition(
            GmEntityTableWithProperties<?> table, BufferedWriter writer, long partitionStart, long partitionEnd
    ) throws StorerException {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes the registered resources and then the superclass state; closeAll reports failures as
     * StorerException.
     */
    @Override
    public void close() throws StorerException {
        AutoCloseableHelper.closeAll(
                StorerException.class,
                resources,
                super::close
        );
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the method never
        // returns, and its return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
