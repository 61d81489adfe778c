/*
 * Streams primitive values and arrays to and from a file through memory-mapped segments of at most
 * MAX_SIZE bytes, driven by one absolute cursor, position. Each public read, write, copy or skip
 * first calls requestSize to map segments far enough ahead. It then indexes the segment by
 * position modulo MAX_SIZE, assembling a value byte by byte, high byte first, when it straddles a
 * segment end. Bulk array copies walk segment by segment through doArrayCopy and a Helper.
 * Callback-based array calls use positional accessors that leave the cursor alone and move it once
 * afterwards. Bulk calls and skip then unmap passed leading segments; close flushes and truncates
 * in write mode, then closes.
 */
package oracle.pgx.loaders.files.binary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.function.FunctionsWithException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For binary file reading and writing we use MappedByteBuffers to map the file into virtual memory.
 * virtual memory will be increased in segments of MAX_SIZE bytes.
 * Segments that have already been passed completely (i.e. pos > segment end) are released.
 */
final class MemoryMapper implements PgbReadAdapter, PgbWriteAdapter {

  private static final Logger LOG = LoggerFactory.getLogger(MemoryMapper.class);

  /**
   * Largest length of one mapped segment. It is below Integer.MAX_VALUE, so an offset inside a
   * segment always fits the int casts used below. It is also a multiple of 4, 8 and 12, the
   * element sizes used here.
   */
  private static final long MAX_SIZE = 2_147_483_640L;

  /**
   * Closed together with fileChannel at the end of close, even when flushing or truncating throws.
   */
  private final RandomAccessFile file;
  private final FileChannel fileChannel;
  /**
   * Currently mapped segments in file order. Index 0 is the segment starting at rangeFrom. Each
   * later one starts MAX_SIZE bytes after the previous one.
   */
  private final List<MappedByteBuffer> buffers = new LinkedList<>();

  /**
   * Only READ_ONLY or READ_WRITE survive the constructor. It decides whether segments are forced
   * before being dropped and whether close truncates.
   */
  private final FileChannel.MapMode mode;

  /**
   * Upper bound for mapping. In READ_ONLY it is the file length; in READ_WRITE it is the caller's
   * estimate, or Long.MAX_VALUE from the two-argument constructor.
   */
  private final long size;
  /**
   * Absolute file offset of the next byte read or written by the cursor-based methods.
   */
  private long position = 0;
  /**
   * Index into buffers of the segment that holds position, counted from rangeFrom rather than from
   * file offset 0. Single reads and writes address segments through getBufferId, while doArrayCopy
   * reads this field directly.
   */
  private int currentBuffer = 0;

  /**
   * File offset where the first still-mapped segment starts. It moves forward in steps of MAX_SIZE
   * as freeToCurrentPosition drops segments.
   */
  private long rangeFrom;
  /**
   * Exclusive end offset of the mapped region. requestSize extends it by mapping further segments.
   */
  private long rangeTo;


  /**
   * Resolves the size limit from the mode, then maps only the first segment at offset 0; later
   * segments are mapped lazily by requestSize.
   */
  MemoryMapper(RandomAccessFile file, FileChannel.MapMode mode, long sizeEstimation) throws IOException {
    this.mode = mode;
    this.file = file;
    this.fileChannel = file.getChannel();

    // In read mode the estimate is ignored and the real file length bounds all mapping, so reading
    // past the end raises MemoryMapperOutOfBoundsException.
    if (mode == FileChannel.MapMode.READ_ONLY) {
      size = fileChannel.size();
    } else if (mode == FileChannel.MapMode.READ_WRITE) {
      size = sizeEstimation;
    } else {
      // Any other mapping mode, such as MapMode.PRIVATE, is rejected before anything is mapped.
      throw new IllegalArgumentException("mode parameter must be either READ_WRITE or READ_ONLY");
    }

    // Example: a 100-byte read-only file maps one 100-byte segment, while an estimate of
    // Long.MAX_VALUE maps a full MAX_SIZE segment.
    long bufferSize = Math.min(size, MAX_SIZE);

    addNewBuffer(position, bufferSize);
    rangeFrom = 0;
    rangeTo = bufferSize;
  }

  /**
   * Without an estimate, write mode may map segment after segment with no bound short of
   * Long.MAX_VALUE; close later cuts the file back to the bytes actually passed.
   */
  MemoryMapper(RandomAccessFile file, FileChannel.MapMode mode) throws IOException {
    this(file, mode, Long.MAX_VALUE);
  }

  /**
   * Cuts the file at the cursor. FileChannel.truncate leaves the file unchanged when it is already
   * no longer than position.
   */
  private void truncate() throws IOException {
    fileChannel.truncate(position);
  }

  /**
   * builds a short out of two separate bytes
   * @return short
   */
  private static short composeShort(byte part1, byte part2) {
    // Masking with 0xFF stops sign extension of a negative byte from overwriting the high bits.
    // Example: bytes 0x80 and 0x01 give 0x8001, which is -32767 as a short.
    return (short) ((part1 & 0xFF) << 8 | (part2 & 0xFF));
  }

  /**
   * builds an int out of two separate shorts
   * @return int
   */
  private static int composeInt(final short part1, final short part2) {
    // Masking with 0xFFFF keeps a negative low half from filling the upper 16 bits with ones.
    return (part1 & 0xFFFF) << 16 | (part2 & 0xFFFF);
  }

  /**
   * The first argument becomes the most significant byte, so bytes 0x01, 0x02, 0x03, 0x04 give
   * 0x01020304.
   */
  private static int composeInt(final byte part1, final byte part2, final byte part3, final byte part4) {
    return composeInt(composeShort(part1, part2), composeShort(part3, part4));
  }

  /**
   * builds a long out of two separate ints
   * @return long
   */
  private static long composeLong(final int part1, final int part2) {
    // The low int is widened with an unsigned mask. Example: composeLong(1, -1) gives
    // 0x00000001FFFFFFFF instead of -1.
    return ((long) part1) << 32 | part2 & 0xFFFFFFFFL;
  }

  @Override
  public long available() {
    return getSize() - getPosition();
  }

  @Override
  public void close() throws IOException {
    LOG.debug("Estimated: {}, Position: {}, Current: {}", size, position, rangeTo);
    try {
      if (mode == FileChannel.MapMode.READ_WRITE) {
        for (MappedByteBuffer buffer : buffers) {
          buffer.force();
        }
        truncate();
      }
      // Drops the references to the mappings; the list is emptied in both modes.
      buffers.clear();
    } finally {
      AutoCloseableHelper.closeAll(IOException.class, fileChannel, file);
    }
  }

  /**
   * request a size of the current or additional buffer segments
   */
  private void requestSize(long size) throws IOException {
    while (position + size > rangeTo) {
      // The parameter size shadows the field, so this.size is the overall limit. The last segment
      // may be shorter than MAX_SIZE, but every segment starts at a multiple of MAX_SIZE.
      long segmentSize = Math.min(MAX_SIZE, this.size - rangeTo);
      if (segmentSize <= 0) {
        throw new MemoryMapperOutOfBoundsException(this.size, size, rangeTo, segmentSize, position);
      }
      addNewBuffer(rangeTo, segmentSize);
      rangeTo += segmentSize;
    }
  }

  long getSize() {
    return this.size;
  }

  /**
   * Appends a mapping of [position, position + size) in the instance's mode. The parameter
   * position shadows the cursor field.
   */
  private void addNewBuffer(long position, long size) throws IOException {
    LOG.debug("Create buffer segment: pos: " + position + " size: " + size);
    MappedByteBuffer buffer = fileChannel.map(mode, position, size);
    buffers.add(buffer);
  }

  /**
   * Unmaps leading segments whose whole range lies strictly before the cursor. Example: rangeFrom
   * 0 and position MAX_SIZE + 10 drop segment 0, making rangeFrom MAX_SIZE and currentBuffer one
   * smaller. Position exactly MAX_SIZE keeps the segment. Single-value reads and writes never call
   * this.
   */
  private void freeToCurrentPosition() {
    while (rangeFrom + MAX_SIZE < position) {
      LOG.debug("Free buffer segment: begin: " + rangeFrom + "  end:" + rangeTo + " current-buffer: " + currentBuffer);
      if (mode == FileChannel.MapMode.READ_WRITE) {
        // In write mode, the segment's contents are flushed to the file before the mapping is
        // dropped from the list.
        buffers.get(0).force();
      }
      buffers.remove(0);
      rangeFrom += MAX_SIZE;
      // Keeps currentBuffer pointing at the same segment now that every index in buffers shifted
      // down by one.
      currentBuffer--;
    }
  }

  private long getPosition() {
    return position;
  }

  /**
   * Moves the cursor and recomputes currentBuffer from scratch; bulk callback methods use it after
   * their positional loops.
   */
  private void setPosition(long position) {
    this.position = position;
    currentBuffer = getBufferId(position);
  }

  /**
   * Counts whole MAX_SIZE steps from rangeFrom up to pos, giving an index relative to the mapped
   * window. Example: rangeFrom MAX_SIZE and pos 2 * MAX_SIZE + 3 give 1.
   */
  private int getBufferId(long pos) {
    int bufferId = 0;
    for (long begin = rangeFrom; begin + MAX_SIZE <= pos; begin += MAX_SIZE) {
      bufferId++;
    }
    return bufferId;
  }

  /**
   * Looks up the segment by offset rather than through currentBuffer, so positional accessors work
   * from any thread without touching cursor state.
   */
  private MappedByteBuffer getBuffer(long pos) {
    int bufferId = getBufferId(pos);
    return buffers.get(bufferId);
  }

  @Override
  public byte readByte() throws IOException {
    requestSize(1);
    return readByteInternal();
  }

  /**
   * Offset within the segment comes from position modulo MAX_SIZE, which works because segments
   * start at multiples of MAX_SIZE.
   */
  private byte readByteInternal() {
    int pos = (int) (position % MAX_SIZE);
    byte value = getBuffer(position).get(pos);
    // On reading the last byte of a segment, currentBuffer moves to the next one; doArrayCopy
    // depends on this after a straddling value.
    if (pos + 1 == MAX_SIZE) {
      currentBuffer++;
    }
    position++;
    return value;
  }

  /**
   * Reads at an absolute offset without moving the cursor; used by the parallel loops.
   */
  private byte readByte(long position) {
    int pos = (int) (position % MAX_SIZE);
    return getBuffer(position).get(pos);
  }

  @Override
  public int readInt() throws IOException {
    requestSize(4);

    return readIntInternal();
  }

  /**
   * The fast path uses one getInt only when the offset is below MAX_SIZE - 4. Example: offset
   * MAX_SIZE - 5 reads one int in place, while offset MAX_SIZE - 2 falls back to four byte reads,
   * two from each segment.
   */
  private int readIntInternal() {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 4) {
      int value = getBuffer(position).getInt(pos);
      if (pos + 4 == MAX_SIZE) {
        currentBuffer++;
      }
      position += 4;
      return value;
    } else {
      return getSplitInt();
    }
  }

  /**
   * Positional counterpart with the same threshold; it leaves position and currentBuffer
   * untouched.
   */
  private int readInt(long position) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 4) {
      return getBuffer(position).getInt(pos);
    } else {
      return getSplitInt(position);
    }
  }

  /**
   * Reads four bytes through the cursor and treats the first as most significant. This matches the
   * big-endian default order of the mapped buffers' getInt.
   */
  private int getSplitInt() {
    byte b4 = readByteInternal();
    byte b3 = readByteInternal();
    byte b2 = readByteInternal();
    byte b1 = readByteInternal();
    return composeInt(b4, b3, b2, b1);
  }

  /**
   * Same byte order as getSplitInt, but it reads four consecutive absolute offsets and leaves the
   * cursor unchanged.
   */
  private int getSplitInt(long position) {
    byte b4 = readByte(position++);
    byte b3 = readByte(position++);
    byte b2 = readByte(position++);
    byte b1 = readByte(position);
    return composeInt(b4, b3, b2, b1);
  }

  @Override
  public long readLong() throws IOException {
    requestSize(8);
    return readLongInternal();
  }

  /**
   * The fast path uses one getLong below offset MAX_SIZE - 8; otherwise the value is read as two
   * ints, either of which may itself straddle the boundary.
   */
  private long readLongInternal() {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 8) {
      long value = getBuffer(position).getLong(pos);
      if (pos + 8 == MAX_SIZE) {
        currentBuffer++;
      }
      position += 8;
      return value;
    } else {
      return getSplitLong();
    }
  }

  private long readLong(long position) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 8) {
      return getBuffer(position).getLong(pos);
    } else {
      return getSplitLong(position);
    }
  }

  /**
   * The high int comes first in the file, so it is composed into the upper 32 bits.
   */
  private long getSplitLong() {
    int i1 = readIntInternal();
    int i2 = readIntInternal();
    return composeLong(i1, i2);
  }

  /**
   * Reads the high int at position and the low int at position + 4, each through positional
   * readInt.
   */
  private long getSplitLong(long position) {
    int i1 = readInt(position);
    int i2 = readInt(position + 4);
    return composeLong(i1, i2);
  }

  @Override
  public float readFloat() throws IOException {
    requestSize(4);
    return Float.intBitsToFloat(readIntInternal());
  }

  private float readFloat(long position) {
    return Float.intBitsToFloat(readInt(position));
  }

  /**
   * Used when a float element of a FloatArray copy straddles a segment end.
   */
  private float getSplitFloat() {
    return Float.intBitsToFloat(getSplitInt());
  }

  @Override
  public double readDouble() throws IOException {
    requestSize(8);
    return Double.longBitsToDouble(readLongInternal());
  }

  private double readDouble(long position) {
    return Double.longBitsToDouble(readLong(position));
  }

  /**
   * Used when a double element of a DoubleArray copy straddles a segment end.
   */
  private double getSplitDouble() {
    return Double.longBitsToDouble(getSplitLong());
  }

  @Override
  public boolean readBoolean() throws IOException {
    return readByte() != 0;
  }

  @Override
  public void copyIntoArray(IntArray array) throws IOException {
    requestSize(array.length() * 4);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        // count is the number of elements copied in the pass just finished, so arrayOffset + count
        // is the first element not yet filled. getSplitInt advances the cursor past it.
        array.set(arrayOffset + count, getSplitInt());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoInt")
          public void doSegment(final int from, final int to) throws InterruptedException {
            // from * 4 stays an int because count never exceeds the elements fitting in one
            // segment.
            int pos = segmentOffset + from * 4;
            for (long i = from; i < to; i++) {
              array.set(arrayOffset + i, buffer.getInt(pos));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 4);
    freeToCurrentPosition();
  }

  @Override
  public void copyIntoArray(LongArray array) throws IOException {
    requestSize(array.length() * 8);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        array.set(arrayOffset + count, getSplitLong());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoLong")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 8;
            for (int i = from; i < to; i++) {
              array.set(arrayOffset + i, buffer.getLong(pos));
              pos += 8;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 8);
    freeToCurrentPosition();
  }

  @Override
  public void copyIntoArray(FloatArray array) throws IOException {
    requestSize(array.length() * 4);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        array.set(arrayOffset + count, getSplitFloat());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoFloat")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 4;
            for (int i = from; i < to; i++) {
              array.set(arrayOffset + i, buffer.getFloat(pos));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 4);
    freeToCurrentPosition();
  }

  @Override
  public void copyIntoArray(DoubleArray array) throws IOException {
    requestSize(array.length() * 8);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        array.set(arrayOffset + count, getSplitDouble());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoDouble")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 8;
            for (int i = from; i < to; i++) {
              array.set(arrayOffset + i, buffer.getDouble(pos));
              pos += 8;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 8);
    freeToCurrentPosition();
  }

  @Override
  public void copyTimeWithTimezoneIntoArray(MultiByteArray array) throws IOException {
    // Each element occupies 8 bytes: a 4-byte time followed by a 4-byte timezone part stored at
    // TIMEZONE_PART_OFFSET.
    requestSize(array.length() * 8);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        // The two halves are read in file order, time then offset, each through the byte-wise path
        // since either may cross the boundary.
        array.setInt(arrayOffset + count, 0, getSplitInt());
        array.setInt(arrayOffset + count, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, getSplitInt());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoMultiByte_TimeWithTimezone")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 8;
            for (int i = from; i < to; i++) {
              array.setInt(arrayOffset + i, 0, buffer.getInt(pos));
              pos += 4;
              array.setInt(arrayOffset + i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, buffer.getInt(pos));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 8);
    freeToCurrentPosition();
  }

  @Override
  public void copyTimestampWithTimezoneIntoArray(MultiByteArray array) throws IOException {
    // Each element occupies 12 bytes: an 8-byte time followed by a 4-byte timezone part.
    requestSize(array.length() * 12);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        array.setLong(arrayOffset + count, 0, getSplitLong());
        array.setInt(arrayOffset + count, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, getSplitInt());
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoMultiByte_TimestampWithTimezone")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 12;
            for (int i = from; i < to; i++) {
              array.setLong(arrayOffset + i, 0, buffer.getLong(pos));
              pos += 8;
              array.setInt(arrayOffset + i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, buffer.getInt(pos));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 12);
    freeToCurrentPosition();
  }

  @Override
  public void copyIntoArray(BooleanArray array) throws IOException {
    // With one byte per element no value can straddle a segment, so doArrayCopy never calls
    // handleSplitValue and its body can stay empty.
    requestSize(array.length() * 1);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {

      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoBoolean")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 1;
            for (int i = from; i < to; i++) {
              boolean value = buffer.get(pos) != 0;
              array.set(arrayOffset + i, value);
              pos += 1;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 1);
    freeToCurrentPosition();
  }

  @Override
  public void copyIntoArray(byte[] array) throws IOException {
    // Fills the whole byte array, running each segment's loop through Parallel.foreach.
    copyIntoArray(array, array.length, Parallel::foreach);
  }

  @Override
  public void copyIntoArraySequential(byte[] array, int size) throws IOException {
    // Copies only the first size bytes. Instead of Parallel.foreach, each segment's loop is cast
    // to ForEachIntWithState and passed to executeSingleThreaded.
    copyIntoArray(array, size, FunctionsWithException.liftConsumer(loop -> ((ThreadPool.ForEachIntWithState) loop).executeSingleThreaded()));
  }

  /**
   * Shared body of both byte[] reads; loopExecutor decides how each segment's loop runs.
   */
  private void copyIntoArray(byte[] array, int size, Consumer<ThreadPool.ForEachInt> loopExecutor) throws IOException {
    requestSize(size * 1);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {

      }

      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset,
              final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("IntoByte")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 1;
            for (int i = from; i < to; i++) {
              // arrayOffset + i is below size, an int, so the cast back to int cannot lose bits.
              array[(int) (arrayOffset + i)] = buffer.get(pos);
              pos += 1;
            }
          }
        };
      }
    };
    doArrayCopy(helper, size, 1, loopExecutor);
    freeToCurrentPosition();
  }

  @Override
  public void readArrayInt(long numEntries, ReaderCallBackInt callback) throws IOException {
    requestSize(numEntries * 4);
    // This local shadows the field and is the start offset that every segment of the loop builds
    // on.
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 4;
        for (long id = from; id < to; id++) {
          // Positional readInt handles entries that straddle a segment end without touching
          // currentBuffer.
          final int value = MemoryMapper.this.readInt(pos);
          callback.setValue(id, value);
          pos += 4;
        }
      }
    });
    // setPosition, rather than a plain assignment, also recomputes currentBuffer, which the loop
    // never updated.
    setPosition(position + numEntries * 4);
    freeToCurrentPosition();
  }

  @Override
  public void readArrayLong(long numEntries, ReaderCallBackLong callback) throws IOException {
    requestSize(numEntries * 8);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 8;
        for (long id = from; id < to; id++) {
          final long value = MemoryMapper.this.readLong(pos);
          callback.setValue(id, value);
          pos += 8;
        }
      }
    });
    setPosition(position + numEntries * 8);
    freeToCurrentPosition();
  }

  @Override
  public void readArrayFloat(long numEntries, ReaderCallBackFloat callback) throws IOException {
    requestSize(numEntries * 4);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 4;
        for (long id = from; id < to; id++) {
          final float value = MemoryMapper.this.readFloat(pos);
          callback.setValue(id, value);
          pos += 4;
        }
      }
    });
    setPosition(position + numEntries * 4);
    freeToCurrentPosition();
  }


  @Override
  public void readArrayDouble(long numEntries, ReaderCallBackDouble callback) throws IOException {
    requestSize(numEntries * 8);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 8;
        for (long id = from; id < to; id++) {
          final double value = MemoryMapper.this.readDouble(pos);
          callback.setValue(id, value);
          pos += 8;
        }
      }
    });
    setPosition(position + numEntries * 8);
    freeToCurrentPosition();
  }

  @Override
  public void readArrayByte(long numEntries, ReaderCallBackByte callback) throws IOException {
    // One byte per entry, so the byte count equals numEntries.
    requestSize(numEntries);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from;
        for (long id = from; id < to; id++) {
          final byte value = MemoryMapper.this.readByte(pos);
          callback.setValue(id, value);
          pos += 1;
        }
      }
    });
    setPosition(position + numEntries);
    freeToCurrentPosition();
  }

  @Override
  public void skip(long bytes) throws IOException {
    requestSize(bytes);
    setPosition(position + bytes);
    freeToCurrentPosition();
  }

  @Override
  public void writeByte(byte value) throws IOException {
    requestSize(1);
    writeByteInternal(value);
  }

  private void writeByteInternal(byte value) {
    int pos = (int) (position % MAX_SIZE);
    getBuffer(position).put(pos, value);
    // Mirrors readByteInternal: after the last byte of a segment, currentBuffer moves on.
    if (pos + 1 == MAX_SIZE) {
      currentBuffer++;
    }
    position += 1;
  }

  private void writeByte(long position, byte value) {
    int pos = (int) (position % MAX_SIZE);
    getBuffer(position).put(pos, value);
  }

  @Override
  public void writeInt(int value) throws IOException {
    requestSize(4);

    writeIntInternal(value);
  }

  /**
   * The same threshold as readIntInternal; at offset MAX_SIZE - 4 and above the int is written
   * byte by byte.
   */
  private void writeIntInternal(int value) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 4) {
      getBuffer(position).putInt(pos, value);
      if (pos + 4 == MAX_SIZE) {
        currentBuffer++;
      }
      position += 4;
    } else {
      writeSplitInt(value);
    }
  }

  private void writeInt(long position, int value) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 4) {
      getBuffer(position).putInt(pos, value);
    } else {
      writeSplitInt(position, value);
    }
  }

  /**
   * Writes the most significant byte first. Example: 0x01020304 becomes bytes 01, 02, 03, 04,
   * which getSplitInt reads back as the same int.
   */
  private void writeSplitInt(int value) {
    byte b1 = (byte) value;
    byte b2 = (byte) (value >> 8);
    byte b3 = (byte) (value >> 16);
    byte b4 = (byte) (value >> 24);
    writeByteInternal(b4);
    writeByteInternal(b3);
    writeByteInternal(b2);
    writeByteInternal(b1);
  }

  /**
   * Positional version; the masks do not change the bytes produced, and the cursor stays where it
   * is.
   */
  private void writeSplitInt(long position, int value) {
    byte b1 = (byte) (value & 0xFF);
    byte b2 = (byte) ((value >> 8) & 0xFF);
    byte b3 = (byte) ((value >> 16) & 0xFF);
    byte b4 = (byte) ((value >> 24) & 0xFF);
    writeByte(position, b4);
    writeByte(position + 1, b3);
    writeByte(position + 2, b2);
    writeByte(position + 3, b1);
  }

  @Override
  public void writeLong(long value) throws IOException {
    requestSize(8);
    writeLongInternal(value);
  }

  private void writeLongInternal(long value) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 8) {
      getBuffer(position).putLong(pos, value);
      if (pos + 8 == MAX_SIZE) {
        currentBuffer++;
      }
      position += 8;
    } else {
      writeSplitLong(value);
    }
  }

  private void writeLong(long position, long value) {
    int pos = (int) (position % MAX_SIZE);
    if (pos < MAX_SIZE - 8) {
      getBuffer(position).putLong(pos, value);
    } else {
      writeSplitLong(position, value);
    }
  }

  /**
   * Writes the high 32 bits first and then the low 32 bits, each of which may split again.
   */
  private void writeSplitLong(long value) {
    int i1 = (int) (value);
    int i2 = (int) (value >> 32);
    writeIntInternal(i2);
    writeIntInternal(i1);
  }

  private void writeSplitLong(long position, long value) {
    int i1 = (int) (value);
    int i2 = (int) (value >> 32);
    writeInt(position, i2);
    writeInt(position + 4, i1);
  }

  @Override
  public void writeFloat(float value) throws IOException {
    writeInt(Float.floatToRawIntBits(value));
  }

  private void writeFloat(long position, float value) {
    writeInt(position, Float.floatToRawIntBits(value));
  }

  /**
   * Used when a float element of a FloatArray write straddles a segment end.
   */
  private void writeSplitFloat(float value) {
    writeSplitInt(Float.floatToRawIntBits(value));
  }

  @Override
  public void writeDouble(double value) throws IOException {
    writeLong(Double.doubleToRawLongBits(value));
  }

  private void writeDouble(long position, double value) {
    writeLong(position, Double.doubleToRawLongBits(value));
  }

  private void writeSplitDouble(double value) {
    writeSplitLong(Double.doubleToRawLongBits(value));
  }

  @Override
  public void writeBoolean(boolean b) throws IOException {
    writeByte(b ? (byte) 1 : (byte) 0);
  }

  @Override
  public void copyFromArray(IntArray array) throws IOException {
    requestSize(array.length() * 4);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        // Writes element arrayOffset + count byte-wise across the boundary and advances the cursor
        // past it.
        writeSplitInt(array.get(arrayOffset + count));
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("FromInt")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 4;
            for (int i = from; i < to; i++) {
              buffer.putInt(pos, array.get(arrayOffset + i));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 4);
    freeToCurrentPosition();
  }

  @Override
  public void copyFromArray(LongArray array) throws IOException {
    requestSize(array.length() * 8);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        writeSplitLong(array.get(arrayOffset + count));
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("FromLong")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 8;
            for (int i = from; i < to; i++) {
              buffer.putLong(pos, array.get(arrayOffset + i));
              pos += 8;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 8);
    freeToCurrentPosition();
  }

  @Override
  public void copyFromArray(FloatArray array) throws IOException {
    requestSize(array.length() * 4);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        writeSplitFloat(array.get(arrayOffset + count));
      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("FromFloat")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 4;
            for (int i = from; i < to; i++) {
              buffer.putFloat(pos, array.get(arrayOffset + i));
              pos += 4;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 4);
    freeToCurrentPosition();
  }

  @Override
  public void copyFromArray(DoubleArray array) throws IOException {
    requestSize(array.length() * 8);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {
        writeSplitDouble(array.get(arrayOffset + count));
      }
      @Override
      @LoopName("FromDouble")
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 8;
            for (int i = from; i < to; i++) {
              buffer.putDouble(pos, array.get(arrayOffset + i));
              pos += 8;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 8);
    freeToCurrentPosition();
  }

  @Override
  public void copyFromArray(BooleanArray array) throws IOException {
    requestSize(array.length() * 1);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {

      }
      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("FromBoolean")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 1;
            for (int i = from; i < to; i++) {
              byte value = array.get(arrayOffset + i) ? (byte) 1 : (byte) 0;
              buffer.put(pos, value);
              pos += 1;
            }
          }
        };
      }
    };
    doParallelArrayCopy(helper, array.length(), 1);
    freeToCurrentPosition();
  }

  @Override
  public void copyFromArray(byte[] array) throws IOException {
    // Writes the whole byte array, with each segment's loop run through Parallel.foreach.
    copyFromArray(array, Parallel::foreach);
  }

  @Override
  public void copyFromArraySequential(byte[] array) throws IOException {
    // Each segment's loop is cast to ForEachIntWithState and passed to executeSingleThreaded
    // instead of Parallel.foreach.
    copyFromArray(array, FunctionsWithException.liftConsumer(loop -> ((ThreadPool.ForEachIntWithState) loop).executeSingleThreaded()));
  }

  private void copyFromArray(byte[] array, Consumer<ThreadPool.ForEachInt> executor) throws IOException {
    requestSize(array.length * 1);
    Helper helper = new Helper() {
      @Override
      public void handleSplitValue(long arrayOffset, long count) {

      }

      @Override
      public ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset,
              final MappedByteBuffer buffer) {
        return new ThreadPool.ForEachInt(count) {
          @LoopName("FromByte")
          public void doSegment(final int from, final int to) throws InterruptedException {
            int pos = segmentOffset + from * 1;
            for (int i = from; i < to; i++) {
              byte value = array[(int) (arrayOffset + i)];
              buffer.put(pos, value);
              pos += 1;
            }
          }
        };
      }
    };
    doArrayCopy(helper, array.length, 1, executor);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayInt(long numEntries, WriterCallBackInt callback) throws IOException {
    requestSize(numEntries * 4);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 4;
        for (long id = from; id < to; id++) {
          // The callback is called once per index, inside whichever index range the loop assigns
          // it to.
          int value = callback.getValue(id);
          MemoryMapper.this.writeInt(pos, value);
          pos += 4;
        }
      }
    });
    setPosition(position + numEntries * 4);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayLong(long numEntries, WriterCallBackLong callback) throws IOException {
    requestSize(numEntries * 8);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 8;
        for (long id = from; id < to; id++) {
          long value = callback.getValue(id);
          MemoryMapper.this.writeLong(pos, value);
          pos += 8;
        }
      }
    });
    setPosition(position + numEntries * 8);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayFloat(long numEntries, WriterCallBackFloat callback) throws IOException {
    requestSize(numEntries * 4);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 4;
        for (long id = from; id < to; id++) {
          float value = callback.getValue(id);
          MemoryMapper.this.writeFloat(pos, value);
          pos += 4;
        }
      }
    });
    setPosition(position + numEntries * 4);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayDouble(long numEntries, WriterCallBackDouble callback) throws IOException {
    requestSize(numEntries * 8);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 8;
        for (long id = from; id < to; id++) {
          double value = callback.getValue(id);
          MemoryMapper.this.writeDouble(pos, value);
          pos += 8;
        }
      }
    });
    setPosition(position + numEntries * 8);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayByte(long numEntries, WriterCallBackByte callback) throws IOException {
    requestSize(numEntries);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from;
        for (long id = from; id < to; id++) {
          byte value = callback.getValue(id);
          MemoryMapper.this.writeByte(pos, value);
          pos += 1;
        }
      }
    });
    setPosition(position + numEntries * 1);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayTimeWithTimeZone(MultiByteArray multiByteArray) throws IOException {
    long numEntries = multiByteArray.length();
    requestSize(numEntries * 8);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 8;
        for (long id = from; id < to; id++) {
          int time = multiByteArray.getInt(id, 0);
          int offset = multiByteArray.getInt(id, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET);
          MemoryMapper.this.writeInt(pos, time);
          pos += 4;
          MemoryMapper.this.writeInt(pos, offset);
          pos += 4;
        }
      }
    });
    setPosition(position + numEntries * 8);
    freeToCurrentPosition();
  }

  @Override
  public void writeArrayTimestampWithTimeZone(MultiByteArray multiByteArray) throws IOException {
    long numEntries = multiByteArray.length();
    requestSize(numEntries * 12);
    long position = getPosition();
    Parallel.foreach(new ThreadPool.ForEachLong(numEntries) {
      @Override
      public void doSegment(final long from, final long to) throws InterruptedException {
        long pos = position + from * 12;
        for (long id = from; id < to; id++) {
          long time = multiByteArray.getLong(id, 0);
          int offset = multiByteArray.getInt(id, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET);
          MemoryMapper.this.writeLong(pos, time);
          pos += 8;
          MemoryMapper.this.writeInt(pos, offset);
          pos += 4;
        }
      }
    });
    setPosition(position + numEntries * 12);
    freeToCurrentPosition();
  }

  /**
   * Runs each segment's loop through Parallel.foreach; all typed array copies go through here.
   */
  private void doParallelArrayCopy(Helper helper, long arrayLength, long typeSize) {
    doArrayCopy(helper, arrayLength, typeSize, Parallel::foreach);
  }

  /**
   * Same walk as doParallelArrayCopy, but each segment's loop is handed to executeSingleThreaded.
   */
  private void doSequentialArrayCopy(Helper helper, long arrayLength, long typeSize) {
    doArrayCopy(helper, arrayLength, typeSize, FunctionsWithException.liftConsumer(loop -> ((ThreadPool.ForEachIntWithState) loop).executeSingleThreaded()));
  }

  /**
   * Copies size elements one segment at a time. Each pass hands the loop executor the whole
   * elements that still fit in the current segment, then advances position. If the pass ended
   * exactly on a segment end, the next buffer is used, also after the last pass. If elements remain
   * and the pass did not end there, one element straddles the boundary, and handleSplitValue moves
   * it through the byte-wise path, which advances position and currentBuffer by itself. Example:
   * int elements starting at segment offset MAX_SIZE - 6 give one whole int in this pass, then an
   * int with two bytes in each segment. This relies on requestSize having mapped every segment
   * beforehand and on currentBuffer matching position.
   */
  private void doArrayCopy(Helper helper, long size, long typeSize, Consumer<ThreadPool.ForEachInt> loopExecutor) {
    long elementsToLoad = size;
    while (elementsToLoad > 0) {
      // Uses the tracked index rather than getBufferId, so currentBuffer must already match
      // position on entry.
      MappedByteBuffer buffer = buffers.get(currentBuffer);
      int segmentOffset = (int) (this.position % MAX_SIZE);
      long remainingElements = getRemainingElementsInSegment(segmentOffset, typeSize);
      // The cast is safe because remainingElements is at most MAX_SIZE.
      int count = (int) Math.min(remainingElements, elementsToLoad);
      // The number of elements already handled equals the index of the first element in this pass.
      long arrayOffset = (size - elementsToLoad);
      loopExecutor.accept(helper.getArrayIteration(count, arrayOffset, segmentOffset, buffer));
      // The loop wrote through absolute buffer offsets, so the cursor only moves here, after the
      // pass.
      this.position += count * typeSize;
      elementsToLoad -= count;

      if (elementsToLoad > 0) {
        // Single bytes never straddle, so leftover elements always mean the segment is exhausted.
        if (typeSize == 1 || this.position % MAX_SIZE == 0) {
          currentBuffer++;
        } else {
          // we have a split value, break out of the segment boundary and continue
          helper.handleSplitValue(arrayOffset, count);
          // Counts the straddling element handled by handleSplitValue, which was not part of
          // count.
          elementsToLoad--;
        }
      } else if (this.position % MAX_SIZE == 0) {
        currentBuffer++;
      }
    }
  }

  /**
   * Whole elements that fit before the segment end. Example: typeSize 12 at offset MAX_SIZE - 20
   * gives 1, leaving 8 bytes for a split element.
   */
  private long getRemainingElementsInSegment(long segmentPosition, long typeSize) {
    long remainingBytes = MAX_SIZE - segmentPosition;
    return remainingBytes / typeSize;
  }

  /**
   * Supplies the type-specific parts of doArrayCopy. getArrayIteration builds the in-segment loop
   * over count elements, starting at segmentOffset and at array index arrayOffset.
   * handleSplitValue moves the single boundary-straddling element through the cursor.
   */
  private interface Helper {
    void handleSplitValue(long arrayOffset, long count);
    ThreadPool.ForEachInt getArrayIteration(final int count, final long arrayOffset, final int segmentOffset, final MappedByteBuffer buffer);
  }
}
