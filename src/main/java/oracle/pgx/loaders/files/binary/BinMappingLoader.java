/*
 * Reads a PGB string dictionary: a type byte, then one id-to-string table, or two tables (prefix,
 * then suffix) for the prefixed type. Each table is a long count followed by entries of a long id,
 * an int byte length and that many bytes, decoded in the PGX charset. Callers run loadMapping once
 * and then use the getters, which return null before that; the suffix getter also returns null
 * when the type is not prefixed.
 */
package oracle.pgx.loaders.files.binary;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.charset.Charset;

import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.util.ErrorMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BinMappingLoader {
    private static final Logger LOG = LoggerFactory.getLogger(BinMappingLoader.class);
    private final Charset charset = PgxCharset.getCharset();
    // constants
    private static final byte ENUM_MAPPING = 0;
    private static final byte ENUM_MAPPING_LEGACY = 1;
    private static final byte PREFIXED_MAPPING = 2;
    private static final int DEFAULT_SIZE = 4096;

    // members
    private final PgbReadAdapter dataAdapter;
    private Long2ObjectOpenHashMap<String> prefixMapping;
    private Long2ObjectOpenHashMap<String> suffixMapping;

    public BinMappingLoader(PgbReadAdapter dataAdapter) {
        this.dataAdapter = dataAdapter;
        prefixMapping = null;
        suffixMapping = null;
    }

    private Long2ObjectOpenHashMap<String> loadMappingInternal() throws IOException {
        // get the mapping of this dictionary
        long numStrings = dataAdapter.readLong();
        // A negative count or one beyond int range is rejected before anything is allocated.
        if (numStrings < 0 || numStrings > Integer.MAX_VALUE) {
            throw new IOException("invalid number of strings in PGB dictionary: " + numStrings);
        }
        LOG.debug("loading a dictionary of size {}", numStrings);
        // Initial capacity is capped at 4096, so a large declared count does not preallocate a
        // huge table before any entry is read; the map grows as entries arrive.
        Long2ObjectOpenHashMap<String> mapping =
                new Long2ObjectOpenHashMap<>((int) Math.min(numStrings, DEFAULT_SIZE));

        // One buffer is reused for all entries and replaced only by a larger one, e.g. a
        // 10000-byte string after the first 4096-byte buffer.
        byte[] content = new byte[DEFAULT_SIZE];
        for (long i = 0; i < numStrings; i++) {
            long id = dataAdapter.readLong();
            int size = dataAdapter.readInt();
            if (size < 0) {
                throw new IOException("invalid string size in PGB dictionary: " + size);
            }
            content = size > content.length ? new byte[size] : content;
            dataAdapter.copyIntoArraySequential(content, size);
            String string = new String(content, 0, size, charset);
            // A repeated id replaces the string stored earlier under it.
            mapping.put(id, string);
        }
        LOG.debug("loading a dictionary of size {} -- done", numStrings);
        return mapping;
    }

    public void loadMapping() throws IOException {
        byte mappingType = dataAdapter.readByte();

        // Both enum types are read as a single table; only the prefixed type adds a suffix table.
        if (mappingType != ENUM_MAPPING_LEGACY
                && mappingType != ENUM_MAPPING
                && mappingType != PREFIXED_MAPPING) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("UNSUPPORTED_PGB_DICTIONARY_TYPE", mappingType));
        }

        prefixMapping = loadMappingInternal();

        if (mappingType == PREFIXED_MAPPING) {
            suffixMapping = loadMappingInternal();
        }
    }

    public Long2ObjectOpenHashMap<String> getPrefixMapping() {
        return prefixMapping;
    }

    public Long2ObjectOpenHashMap<String> getSuffixMapping() {
        return suffixMapping;
    }
}
