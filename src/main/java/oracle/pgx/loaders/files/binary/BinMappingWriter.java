/*
 * Writes the dictionary layout that BinMappingLoader reads: the type byte ENUM_MAPPING when there
 * is no suffix mapping and PREFIXED_MAPPING otherwise, then the prefix table and, if present, the
 * suffix table, each as a count followed by id, byte length and bytes.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.pgx.common.PgxCharset;

class BinMappingWriter {
    private final Charset charset = PgxCharset.getCharset();

    // constants
    private static final byte ENUM_MAPPING = 0;
    private static final byte PREFIXED_MAPPING = 2;

    // members
    private final PgbWriteAdapter dataAdapter;
    private final Object2LongMap<String> prefixMapping;
    private final Object2LongMap<String> suffixMapping;

    public BinMappingWriter(PgbWriteAdapter dataAdapter, Object2LongMap<String> prefixMapping,
            Object2LongMap<String> suffixMapping) {
        this.dataAdapter = dataAdapter;
        this.prefixMapping = prefixMapping;
        this.suffixMapping = suffixMapping;
    }

    private void writeMappingInternal(Object2LongMap<String> mapping) throws IOException {
        // write the mapping
        dataAdapter.writeLong(mapping.size());
        for (String key : mapping.keySet()) {
            long stringId = mapping.getLong(key);
            dataAdapter.writeLong(stringId);
            // The length is the number of encoded bytes rather than characters, which is how the
            // loader sizes its read buffer.
            byte[] stringData = key.getBytes(charset);
            dataAdapter.writeInt(stringData.length);
            dataAdapter.copyFromArraySequential(stringData);
        }
    }

    public void writeMapping() throws IOException {
        if (suffixMapping == null) {
            // The legacy enum type is never written here.
            dataAdapter.writeByte(ENUM_MAPPING); // single mapping
        } else {
            dataAdapter.writeByte(PREFIXED_MAPPING); // prefixed mapping
        }
        writeMappingInternal(prefixMapping);
        if (suffixMapping != null) {
            writeMappingInternal(suffixMapping);
        }
    }

}
