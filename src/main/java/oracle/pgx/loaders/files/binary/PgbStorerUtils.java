/*
 * Writes graph data in the PGB binary format and sizes the output before writing. A caller can
 * estimate the byte count with getSizeEstimation, then open a PgbWriteAdapter through
 * getDataAdapterForWrite, which chooses a memory-mapped file or an output stream from the runtime
 * config, the WriteMode and the path. The property names, the property blocks and the dictionary
 * pools are then written through that adapter. The same DictionaryForWritingPool is passed to both
 * storeProperties and storeSharedPools. WriteMode orders the write strategies, and only its last
 * step always forces the stream adapter.
 */
package oracle.pgx.loaders.files.binary;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableCollection;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.SupplierWithException;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class contains utility functions and constants which are used
 * when writing data to file. They are related to a specific format, and therefore would not
 * be useful anywhere else.
 */
class PgbStorerUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PgbStorerUtils.class);
    /**
     * Bytes assumed per string value or string key in the estimates: 1,000 vertices with one
     * STRING property add 1,000,000 bytes.
     */
    private static final long ESTIMATED_STRING_SIZE = 1_000L;

    /**
     * Strategies for writing a PGB file, in the order given by {@link #getNext()}.
     *
     * <ul>
     *     <li>{@link WriteMode#ORIGINAL_ESTIMATION}: first strategy</li>
     *     <li>{@link WriteMode#FALLBACK_ESTIMATION}: next strategy after {@link WriteMode#ORIGINAL_ESTIMATION}</li>
     *     <li>{@link WriteMode#OUTPUT_STREAM}: write through an {@link DataOutputStream}</li>
     * </ul>
     */
    public enum WriteMode {
        ORIGINAL_ESTIMATION,
        FALLBACK_ESTIMATION,
        OUTPUT_STREAM;

        /**
         * OUTPUT_STREAM has no successor, so calling this on it throws, and a caller stepping
         * through modes must stop there.
         */
        public WriteMode getNext() {
            switch (this) {
            case ORIGINAL_ESTIMATION:
                return FALLBACK_ESTIMATION;
            case FALLBACK_ESTIMATION:
                return OUTPUT_STREAM;
            default:
                throw IllegalEnumConstantException.create(ORIGINAL_ESTIMATION, FALLBACK_ESTIMATION);
            }
        }
    }

    /**
     * Encodes each name with the given charset so storePropertyNames can write byte lengths rather
     * than character counts: "age" in UTF-8 becomes 3 bytes.
     */
    static List<byte[]> encodePropertyNames(List<GraphPropertyConfig> props, Charset charset) {
        return props.stream().map(GraphPropertyConfig::getName)
                .map(string -> string.getBytes(charset))
                .collect(Collectors.toList());
    }

    /**
     * Names are written back to back with no separator, in list order, so a reader depends on the
     * length prefix to split them, and an empty list writes nothing.
     */
    static void storePropertyNames(PgbWriteAdapter dataAdapter, List<byte[]> propertyNames) throws IOException {
        // write property names
        for (byte[] nameBytes : propertyNames) {
            // first int is the number of bytes
            dataAdapter.writeInt(nameBytes.length);

            // then the name string itself
            dataAdapter.copyFromArraySequential(nameBytes);
        }
    }

    /**
     * Having fewer properties than the config declares is fatal, having more only logs a warning,
     * and equal counts pass silently.
     */
    static void validatePropertyCount(int numActualProps, int numConfigProps, EntityType propType)
            throws StorerException {
        if (numActualProps < numConfigProps) {
            throw new StorerException(ErrorMessages
                    .getMessage("PROPERTY_COUNT_MISMATCH", numConfigProps, propType, numActualProps));
        } else if (numActualProps > numConfigProps) {
            LOG.warn(
                    "Found {} {} properties but config defines only {} properties. Loaded data might be incorrect. " +
                            "Please check your config.",
                    numActualProps,
                    propType,
                    numConfigProps
            );
        }
    }

    /**
     * Each property in the map's iteration order becomes one block: a type id, a long byte length,
     * then the payload from a BinPropertyWriter built for that property's type and dimension.
     */
    static void storeProperties(DataStructureFactory dataStructureFactory,
            AutoCloseableCollection<StorerException> resources, PgbWriteAdapter dataAdapter,
            DictionaryForWritingPool dictWritingPool, PropertyMap properties)
            throws StorerException, IOException {
        // write the properties
        for (Map.Entry<String, GmProperty<?>> entry : properties.entrySet()) {
            String name = entry.getKey();
            GmProperty<?> property = entry.getValue();
            final PropertyType type = property.getType();
            final int dimension = property.getDimension();
            int propertyType = propertyTypeToFileType(type);
            LOG.debug("store property {}, type {}", name, propertyType);

            final BinPropertyWriter<?> propWriter = BinPropertyWriter
                    .createBinPropertyWriter(dataStructureFactory, type, dimension, dataAdapter, property,
                            dictWritingPool);
            // The writer joins the caller's resource collection before anything is written, so the
            // collection's owner closes it even if a later write throws.
            resources.add(propWriter);
            // The size is taken before the payload is written because the length field comes ahead
            // of the data in the block.
            final long dataSize = propWriter.getSize();

            LOG.trace("Writing prop {} with type {} and size {}", name, propertyType, dataSize);

            if (dimension > 0) {
                // properties with a dimension get type id 18, followed by the element type and the dimension
                dataAdapter.writeInt(PgbConstants.VECTOR_TYPE);
                // With 4-byte ints the length also covers the element-type and dimension ints that
                // follow: a dataSize of 400 is written as 408.
                dataAdapter.writeLong(dataSize + 2L * UnsafeUtils.SIZE_OF_Int);
                dataAdapter.writeInt(propertyType);
                dataAdapter.writeInt(dimension);
            } else {
                dataAdapter.writeInt(propertyType);
                dataAdapter.writeLong(dataSize);
            }

            propWriter.writeProperty();
        }
    }

    /**
     * Writes the dictionary count, then for each dictionary its pool index as key, its byte length
     * and its prefix and suffix mappings, so keys run from 0 to size - 1.
     */
    static void storeSharedPools(PgbWriteAdapter dataAdapter, DictionaryForWritingPool dictWritingPool)
            throws IOException {
        // write the dictionaries
        dataAdapter.writeInt(dictWritingPool.size());
        for (int i = 0; i < dictWritingPool.size(); i++) {
            DictionaryForWriting dict = dictWritingPool.get(i);

            // write the key
            dataAdapter.writeInt(i);

            // length of the dictionary in bytes
            dataAdapter.writeLong(dict.getSizeForWrite());

            BinMappingWriter binMappingWriter = new BinMappingWriter(dataAdapter, dict.getPrefixMapping(),
                    dict.getSuffixMapping());
            binMappingWriter.writeMapping();
        }
    }

    /**
     * Gets an estimate of how much space is needed to write these property maps to a file.
     *
     * @return estimated number of bytes when written to file
     */
    static long getSizeEstimation(GmVertexTable vertexTable, PropertyMap vertexProperties, GmSetProperty<String> vertexLabels) throws StorerException {
        // The fixed header estimate is the base, and the table-specific parts are added to it.
        long size = PgbConstants.PGB_TOTAL_FIXED_FIELDS_SIZE_ESTIMATE;
        size = getVertexTableSizeEstimation(vertexTable, vertexProperties, vertexLabels, size);
        LOG.debug("Estimated size: {}", size);
        return size;
    }

    static long getVertexTableSizeEstimation(GmVertexTable vertexTable, PropertyMap vertexProperties, GmSetProperty<String> vertexLabels,
            long size) throws StorerException {
        // An identity key mapping stores no key array, so only 8 bytes are reserved instead of one
        // key per vertex.
        if (vertexTable.isIdentityVertexKeyMapping()) {
            size += 8L;
        } else {
            size += estimateVertexKeysSize(vertexTable.getVertexKeyType(), vertexTable.numVertices());
        }
        size += estimatePropertySizes(vertexTable.numVertices(), vertexProperties);
        // Labels are optional, and when present their in-memory size is counted as is.
        if (vertexLabels != null) {
            size += vertexLabels.getSizeInBytes();
        }
        return size;
    }

    /**
     * Gets an estimate of how much space is needed to write these property maps to a file.
     *
     * @return estimated number of bytes when written to file
     */
    static long getSizeEstimation(GmEdgeTable edgeTable, PropertyMap edgeProperties, GmStringProperty edgeLabel) {
        long size = PgbConstants.PGB_TOTAL_FIXED_FIELDS_SIZE_ESTIMATE;
        size = getEdgeTableSizeEstimation(edgeTable, edgeProperties, edgeLabel, size);
        LOG.debug("Estimated size: {}", size);
        return size;
    }

    static long getEdgeTableSizeEstimation(GmEdgeTable edgeTable, PropertyMap edgeProperties, GmStringProperty edgeLabel, long size) {
        // The begin array holds one long per source vertex plus one, and each edge adds a 4-byte
        // destination: 10 source vertices and 25 edges give 88 + 100 = 188 bytes before
        // properties.
        size += (edgeTable.getSourceTable().numVertices() + 1) * 8L; // begin
        size += edgeTable.numEdges() * 4L; // node destination

        size += estimatePropertySizes(edgeTable.numEdges(), edgeProperties);
        if (edgeLabel != null) {
            size += estimatePropertySize(edgeTable.numEdges(), edgeLabel);
        }
        LOG.debug("Estimated size: {}", size);
        return size;
    }

    static long getSizeEstimation(GmRowTable rowTable, PropertyMap rowProperties) throws StorerException {
        long size = PgbConstants.PGB_TOTAL_FIXED_FIELDS_SIZE_ESTIMATE;
        // This mirrors the vertex case, but row keys allow only INTEGER and LONG, so other key
        // types throw here.
        if (rowTable.isIdentityRowKeyMapping()) {
            size += 8L;
        } else {
            size += estimateRowKeysSize(rowTable.getEntityKeyType(), rowTable.numRows());
        }
        size += estimatePropertySizes(rowTable.numRows(), rowProperties);
        LOG.debug("Estimated size: {}", size);
        return size;
    }

    /**
     * STRING keys are charged ESTIMATED_STRING_SIZE each, and any key type other than INTEGER,
     * LONG or STRING throws a StorerException.
     */
    private static long estimateVertexKeysSize(IdType keyType, int numVertices) throws StorerException {
        switch (keyType) {
        case INTEGER:
            return numVertices * 4L;
        case LONG:
            return numVertices * 8L;
        case STRING:
            return numVertices * ESTIMATED_STRING_SIZE;
        default:
            throw new StorerException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", keyType));
        }
    }

    /**
     * Unlike vertex keys, STRING row keys are not estimated and fall through to the exception.
     */
    private static long estimateRowKeysSize(IdType keyType, long numRows) throws StorerException {
        switch (keyType) {
        case INTEGER:
            return numRows * 4L;
        case LONG:
            return numRows * 8L;
        default:
            throw new StorerException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", keyType));
        }
    }

    private static long estimatePropertySizes(long numElements, PropertyMap properties) {
        return properties.values().stream().mapToLong(prop -> estimatePropertySize(numElements, prop)).sum();
    }

    /**
     * Plain strings use the fixed per-string guess, and string sets use their in-memory size.
     * Every other type is charged 8 bytes per element whatever its width, so 100 INTEGER values
     * count as 800 bytes.
     */
    private static long estimatePropertySize(long numElements, GmProperty<?> prop) {
        if (prop.getType() == PropertyType.STRING) {
            return numElements * ESTIMATED_STRING_SIZE;
        } else if (prop.getType() == PropertyType.RO_STRING_SET) {
            return prop.getSizeInBytes();
        } else {
            return numElements * 8L;
        }
    }

    /**
     * On the memory-mapped path, sizeEstimation becomes the size of the READ_WRITE mapping. On the
     * stream path, the supplier is called and its stream is wrapped in a DataOutputStream.
     */
    static PgbWriteAdapter getDataAdapterForWrite(RuntimeConfig runtimeConfig, VirtualFileManager vfm, String uri,
            long sizeEstimation, WriteMode writeMode, boolean overwrite,
            SupplierWithException<OutputStream, IOException> outputStreamGetter) throws IOException {
        if (useMemoryMapper(runtimeConfig, vfm, writeMode, uri)) {
            LOG.debug("Using memory mapper for writing PGB file");
            final RandomAccessFile file = getRandomAccessFileForWrite(uri, overwrite);
            return new MemoryMapper(file, FileChannel.MapMode.READ_WRITE, sizeEstimation);
        } else {
            LOG.debug("Using output stream for writing PGB file");
            return new OutStreamDataAdapter(new DataOutputStream(outputStreamGetter.getWithException()));
        }
    }

    /**
     * All three conditions must hold: the config enables mapping, the mode is not OUTPUT_STREAM,
     * and the VFS reports a local path.
     */
    private static boolean useMemoryMapper(RuntimeConfig runtimeConfig, VirtualFileManager vfm, WriteMode writeMode,
            String uri) {
        return runtimeConfig.useMemoryMapperForStoringPgb()
                && writeMode != WriteMode.OUTPUT_STREAM
                && vfm.isLocalFileSystemPath(uri);
    }

    private static RandomAccessFile getRandomAccessFileForWrite(String uri, boolean overwrite)
            throws FileNotFoundException {
        uri = removeFileScheme(uri);
        // An existing file is refused unless overwrite is set, and this raises
        // IllegalArgumentException rather than StorerException.
        if (new File(uri).exists() && !overwrite) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_EXISTS_NO_OVERWRITE", uri));
        }
        return new RandomAccessFile(uri, "rw");
    }

    /**
     * Only a leading "file:" is stripped: "file:/tmp/g.pgb" becomes "/tmp/g.pgb", and other
     * strings pass through unchanged.
     */
    private static String removeFileScheme(String uri) {
        if (uri.startsWith("file:")) {
            uri = uri.substring("file:".length());
        }
        return uri;
    }

    /**
     * Maps a runtime property type to the integer type id written in each property block header,
     * and any type not listed throws a StorerException.
     */
    private static int propertyTypeToFileType(PropertyType type) throws StorerException {
        switch (type) {
        case INTEGER:
            return PgbConstants.INT_TYPE;
        case LONG:
            return PgbConstants.LONG_TYPE;
        case FLOAT:
            return PgbConstants.FLOAT_TYPE;
        case DOUBLE:
            return PgbConstants.DOUBLE_TYPE;
        case BOOLEAN:
            return PgbConstants.BOOL_TYPE;
        case STRING:
            return PgbConstants.STRING_TYPE;
        case DATE:
            return PgbConstants.DATE_TYPE;
        case RO_STRING_SET:
            return PgbConstants.STRING_SET_TYPE;
        case VERTEX:
            return PgbConstants.VERTEX_TYPE;
        case EDGE:
            return PgbConstants.EDGE_TYPE;
        case LOCAL_DATE:
            return PgbConstants.LOCAL_DATE_TYPE;
        case TIME:
            return PgbConstants.TIME_TYPE;
        case TIMESTAMP:
            return PgbConstants.TIME_STAMP_TYPE;
        case TIME_WITH_TIMEZONE:
            return PgbConstants.TIME_WITH_TIMEZONE_TYPE;
        case TIMESTAMP_WITH_TIMEZONE:
            return PgbConstants.TIMESTAMP_WITH_TIMEZONE_TYPE;
        default:
            throw new StorerException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
        }
    }

}
