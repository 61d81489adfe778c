/*
 * Round-trips property columns through the binary writer and loader, and checks the byte sizes the
 * writers announce before writing. Each writer is built from a property's type and dimension,
 * reports getSize, then writes through a PgbWriteAdapter. The file length must equal the sum of
 * the announced sizes. The loader reads the properties back in written order from one shared read
 * adapter, so each property must consume exactly its own bytes for the next to line up.
 */
package oracle.pgx.loaders.files.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.impl.StringSetProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * The integer, long and float vector properties and a string set without a pool, which no PGB graph
 * test stores, written by BinPropertyWriter through both write adapters and read back by
 * BinPropertyLoader through both read adapters; the sizes that the label writers announce.
 */
class BinPropertyRoundTripTest {

    /**
     * Rows per property; a vector property holds N times its dimension values.
     */
    private static final int N = 3;
    private static final DataStructureFactory DSF = new DataStructureFactory();

    @TempDir
    Path dir;

    @Test
    void vectorPropertiesRoundTripThroughEveryAdapter() throws Exception {
        List<GmProperty<?>> props = properties();
        RuntimeConfig runtime = new RuntimeConfig();
        // true writes through a MemoryMapper mapping 1 << 16 = 65536 bytes, false through a
        // DataOutputStream; each run gets its own file name.
        for (boolean mapperWrite : new boolean[] {true, false}) {
            File file = dir.resolve("props" + mapperWrite + ".bin").toFile();
            long expectedSize = 0;
            try (PgbWriteAdapter out = mapperWrite
                    ? new MemoryMapper(new RandomAccessFile(file, "rw"), FileChannel.MapMode.READ_WRITE, 1 << 16)
                    : new OutStreamDataAdapter(new DataOutputStream(new FileOutputStream(file)))) {
                for (GmProperty<?> prop : props) {
                    BinPropertyWriter<?> writer = BinPropertyWriter.createBinPropertyWriter(DSF, prop.getType(),
                            prop.getDimension(), out, prop, new DictionaryForWritingPool());
                    // getSize is read before writeProperty, so it is the size promised in advance.
                    expectedSize += writer.getSize();
                    writer.writeProperty();
                    writer.close();
                }
            }
            // For the mapper, this requires the file to end at the bytes written rather than at
            // the 65536 mapped bytes.
            assertEquals(expectedSize, file.length(), "announced sizes vs bytes written");
            // Each written file is read by both read adapters, giving four write/read pairings.
            for (boolean mapperRead : new boolean[] {true, false}) {
                try (PgbReadAdapter in = mapperRead
                        ? new MemoryMapper(new RandomAccessFile(file, "r"), FileChannel.MapMode.READ_ONLY)
                        : new InStreamDataAdapter(new DataInputStream(new FileInputStream(file)))) {
                    for (GmProperty<?> prop : props) {
                        // Each loader gets the row count N and a fresh map. Loaders are created in
                        // written order on the same adapter.
                        GmProperty<?> read = BinPropertyLoader.createBinPropertyLoader(DSF, runtime, prop.getType(),
                                prop.getDimension(), in, N, new HashMap<>()).loadProperty();
                        for (int i = 0; i < N; i++) {
                            assertEquals(prop.GET(i), read.GET(i), prop.getClass().getSimpleName() + "[" + i + "]");
                        }
                    }
                }
            }
        }
    }

    private static List<GmProperty<?>> properties() {
        // Dimensions 2, 3 and 2 give 6 ints, 9 longs and 6 floats over N = 3 rows.
        IntVectProperty intVect = new IntVectProperty(DSF, N, 2);
        LongVectProperty longVect = new LongVectProperty(DSF, N, 3);
        FloatVectProperty floatVect = new FloatVectProperty(DSF, N, 2);
        // The loop runs to the longest backing array, 9 longs, and the guard stops the int and
        // float arrays at 6. Ints run from -3 to 2, and floats from 0 to 1.25 in steps of 0.25.
        // Longs start at 1L << 31 = 2147483648, one above Integer.MAX_VALUE, and end at 1L << 39.
        for (int i = 0; i < N * 3; i++) {
            if (i < N * 2) {
                intVect.getBackingArray().set(i, i - 3);
                floatVect.getBackingArray().set(i, i / 4f);
            }
            longVect.getBackingArray().set(i, 1L << (i + 31));
        }
        // begin holds N + 1 offsets, and the loop sets begin[1..3] to 1, 2, 3. Given a zero first
        // offset, row i owns the one value between begin[i] and begin[i + 1].
        LongArray begin = DSF.allocateLongArray(N + 1);
        GenericArray<String> values = DSF.allocateGenericArray(N, String.class);
        for (int i = 0; i < N; i++) {
            begin.set(i + 1, i + 1);
            // Each value has a non-ASCII character, so a size counted in chars would not match a
            // multi-byte encoding.
            values.set(i, "ÿ" + i);
        }
        return List.of(intVect, longVect, floatVect, new StringSetProperty(begin, values));
    }

    @Test
    void singleValueLabelWritersAnnounceTheBytesTheyWrite() throws Exception {
        File file = dir.resolve("labels.bin").toFile();
        long announced;
        try (PgbWriteAdapter out = new OutStreamDataAdapter(new DataOutputStream(new FileOutputStream(file)))) {
            // Both writers share one stream, and each covers N rows with a single value: one edge
            // label and one two-string label set, both with non-ASCII characters.
            BinEdgeLabelWriter edgeLabel = new BinEdgeLabelWriter(DSF, out, new SingleValueStringProperty(N, "Café"));
            BinPropertyWriter<?> vertexLabels = BinPropertyWriter.createBinSingleStringSetPropertyWriter(DSF,
                    PropertyType.RO_STRING_SET, out, new SingleValueStringSetProperty(N, Set.of("Café", "ÿ")));
            // Sizes are summed before any write, so the check compares what was promised with what
            // the stream finally holds.
            announced = edgeLabel.getSize() + vertexLabels.getSize();
            edgeLabel.write();
            vertexLabels.writeProperty();
        }
        assertEquals(announced, file.length());
    }
}
