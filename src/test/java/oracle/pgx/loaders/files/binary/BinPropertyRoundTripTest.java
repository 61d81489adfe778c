package oracle.pgx.loaders.files.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.*;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.*;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Issue 3: every kind of property written by BinPropertyWriter through both write adapters and read
 * back by BinPropertyLoader through both read adapters, strings pooled and not.
 */
class BinPropertyRoundTripTest {

    private static final int N = 3;
    private static final DataStructureFactory DSF = new DataStructureFactory();

    @TempDir
    Path dir;

    @Test
    void everyPropertyKindRoundTripsThroughEveryAdapter() throws Exception {
        List<GmProperty<?>> props = properties();
        RuntimeConfig pooled = new RuntimeConfig();
        RuntimeConfig notPooled = new ObjectMapper().readValue("{\"use_string_pool\":false}", RuntimeConfig.class);
        for (boolean mapperWrite : new boolean[] {true, false}) {
            File file = dir.resolve("props" + mapperWrite + ".bin").toFile();
            long expectedSize = 0;
            try (PgbWriteAdapter out = mapperWrite
                    ? new MemoryMapper(new RandomAccessFile(file, "rw"), FileChannel.MapMode.READ_WRITE, 1 << 16)
                    : new OutStreamDataAdapter(new DataOutputStream(new FileOutputStream(file)))) {
                for (GmProperty<?> prop : props) {
                    BinPropertyWriter<?> writer = BinPropertyWriter.createBinPropertyWriter(DSF, prop.getType(),
                            prop.getDimension(), out, prop, new DictionaryForWritingPool());
                    expectedSize += writer.getSize();
                    writer.writeProperty();
                    writer.close();
                }
            }
            assertEquals(expectedSize, file.length(), "announced sizes vs bytes written");
            for (RuntimeConfig runtime : new RuntimeConfig[] {pooled, notPooled}) {
                boolean mapperRead = runtime == pooled;
                try (PgbReadAdapter in = mapperRead
                        ? new MemoryMapper(new RandomAccessFile(file, "r"), FileChannel.MapMode.READ_ONLY)
                        : new InStreamDataAdapter(new DataInputStream(new FileInputStream(file)))) {
                    for (GmProperty<?> prop : props) {
                        GmProperty<?> read = BinPropertyLoader.createBinPropertyLoader(DSF, runtime, prop.getType(),
                                prop.getDimension(), in, N, new HashMap<>()).loadProperty();
                        for (int i = 0; i < N; i++) {
                            assertEquals(prop.GET(i), read.GET(i), prop.getClass().getSimpleName() + "[" + i + "]");
                        }
                        if (prop.getType() == PropertyType.STRING || prop.getType() == PropertyType.RO_STRING_SET) {
                            Class<?> expected = prop.getType() == PropertyType.STRING
                                    ? (mapperRead ? PooledStringProperty.class : StringProperty.class)
                                    : (mapperRead ? CsrPooledStringSetProperty.class : StringSetProperty.class);
                            assertInstanceOf(expected, read);
                        }
                    }
                }
            }
        }
    }

    private static List<GmProperty<?>> properties() {
        List<GmProperty<?>> props = new ArrayList<>();
        props.add(new IntegerProperty(ints(i -> -7 + i * 1000)));
        props.add(new LongProperty(longs(i -> Long.MIN_VALUE + i)));
        FloatArray floats = DSF.allocateFloatArray(N, Initialize.NO_INIT);
        DoubleArray doubles = DSF.allocateDoubleArray(N, Initialize.NO_INIT);
        BooleanArray booleans = DSF.allocateBooleanArray(N, Initialize.NO_INIT);
        MultiByteArray times = DSF.allocateMultiByteArray(N, 8);
        MultiByteArray timestamps = DSF.allocateMultiByteArray(N, 12);
        for (int i = 0; i < N; i++) {
            floats.set(i, 1.5f * i - 2);
            doubles.set(i, Math.PI * i);
            booleans.set(i, i % 2 == 0);
            times.setInt(i, 0, 3_600_000 * i + 1);
            times.setInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, -3600 * i);
            timestamps.setLong(i, 0, 1_600_000_000_123L + i * 86_400_000L);
            timestamps.setInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, 1800 * i);
        }
        props.add(new FloatProperty(floats));
        props.add(new DoubleProperty(doubles));
        props.add(new BooleanProperty(booleans));
        props.add(new NodeProperty(ints(i -> 2 - i)));
        props.add(new EdgeProperty(longs(i -> 10L * i)));
        props.add(new DateProperty(longs(i -> 1_000_000_000_000L * i)));
        props.add(new LocalDateProperty(ints(i -> 18_000 + i)));
        props.add(new TimeProperty(ints(i -> 45_296_789 + i)));
        props.add(new TimestampProperty(longs(i -> -86_400_000L * i)));
        props.add(new TimeWithTimezoneProperty(times));
        props.add(new TimestampWithTimezoneProperty(timestamps));
        String[] words = {"Zürich", "", "Zürich"};
        props.add(new StringProperty(strings(words)));
        StringPool pool = StringPool.createPoolAllStringPool();
        Arrays.stream(words).forEach(pool::store);
        props.add(new PooledStringProperty(strings(words), pool));
        // sets of sizes 2, 0, 1
        LongArray begin = longs(i -> new long[] {0, 2, 2, 3}[i], N + 1);
        props.add(new StringSetProperty(begin, strings("São", "a", "Škoda")));
        StringPool setPool = StringPool.createPoolAllStringPool();
        List.of("b", "ü").forEach(setPool::store);
        props.add(new CsrPooledStringSetProperty(longs(i -> new long[] {0, 1, 1, 3}[i], N + 1),
                strings("ü", "b", "ü"), setPool, false));
        IntVectProperty intVect = new IntVectProperty(DSF, N, 2);
        LongVectProperty longVect = new LongVectProperty(DSF, N, 3);
        FloatVectProperty floatVect = new FloatVectProperty(DSF, N, 2);
        DoubleVectProperty doubleVect = new DoubleVectProperty(DSF, N, 4);
        for (int i = 0; i < N * 4; i++) {
            if (i < N * 2) {
                intVect.getBackingArray().set(i, i - 3);
                floatVect.getBackingArray().set(i, i / 4f);
            }
            if (i < N * 3) {
                longVect.getBackingArray().set(i, 1L << (i + 31));
            }
            doubleVect.getBackingArray().set(i, -i / 3d);
        }
        props.addAll(List.of(intVect, longVect, floatVect, doubleVect));
        return props;
    }

    private static IntArray ints(IntFunction<Integer> value) {
        IntArray array = DSF.allocateIntArray(N);
        for (int i = 0; i < N; i++) {
            array.set(i, value.apply(i));
        }
        return array;
    }

    private static LongArray longs(IntFunction<Long> value) {
        return longs(value, N);
    }

    private static LongArray longs(IntFunction<Long> value, int length) {
        LongArray array = DSF.allocateLongArray(length);
        for (int i = 0; i < length; i++) {
            array.set(i, value.apply(i));
        }
        return array;
    }

    private static GenericArray<String> strings(String... values) {
        GenericArray<String> array = DSF.allocateGenericArray(values.length, String.class);
        for (int i = 0; i < values.length; i++) {
            array.set(i, values[i]);
        }
        return array;
    }
}
