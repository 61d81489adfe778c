/*
 * Implements PgbWriteAdapter on top of a DataOutputStream, so every scalar, array and
 * callback-driven write becomes the stream's big-endian primitive writes, one element at a time.
 * The array and callback methods all go through the single-value methods, so a column's bytes are
 * just its elements joined in index order, with no length prefix or padding added here. The
 * adapter holds only the wrapped stream and closes it in close, so the caller gives up ownership
 * of the stream and must not write after closing.
 */
package oracle.pgx.loaders.files.binary;

import java.io.DataOutputStream;
import java.io.IOException;

import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

final class OutStreamDataAdapter implements PgbWriteAdapter {

  /**
   * The wrapped stream; every byte this adapter emits goes through it.
   */
  private final DataOutputStream outStream;

  OutStreamDataAdapter(final DataOutputStream outStream) {
    this.outStream = outStream;
  }

  @Override
  public void close() throws IOException {
    outStream.close();
  }

  /**
   * Write out a single byte to dataOutStream
   *
   * @param value the byte to write.
   */
  @Override
  public void writeByte(final byte value) throws IOException {
    outStream.writeByte(value);
  }

  /**
   * Write out a single int to dataOutStream
   *
   * @param value the int to write.
   */
  @Override
  public void writeInt(final int value) throws IOException {
    outStream.writeInt(value);
  }

  /**
   * Write out a single long to dataOutStream
   *
   * @param value the long to write.
   */
  @Override
  public void writeLong(final long value) throws IOException {
    outStream.writeLong(value);
  }

  /**
   * Write out a single float to dataOutStream
   *
   * @param value the float to write.
   */
  @Override
  public void writeFloat(final float value) throws IOException {
    outStream.writeFloat(value);
  }

  /**
   * Write out a single double to dataOutStream
   *
   * @param value the double to write.
   */
  @Override
  public void writeDouble(final double value) throws IOException {
    outStream.writeDouble(value);
  }

  /**
   * Write out a single boolean to dataOutStream
   *
   * @param value the boolean to write.
   */
  @Override
  public void writeBoolean(final boolean value) throws IOException {
    // A boolean takes one full byte: true is written as 1 and false as 0, so a BooleanArray of
    // length n costs n bytes.
    writeByte(value ? (byte) 1 : (byte) 0);
  }

  @Override
  public void copyFromArray(byte[] array) throws IOException {
    // The plain byte-array copy has no bulk path; it uses the same per-byte loop as the sequential
    // variant.
    copyFromArraySequential(array);
  }

  @Override
  public void copyFromArraySequential(final byte[] array) throws IOException {
    // Each byte goes through writeByte on its own, so a 1000-byte array means 1000 stream calls;
    // an empty array writes nothing.
    for (int i = 0; i < array.length; i++) {
      writeByte(array[i]);
    }
  }

  @Override
  public void copyFromArray(final BooleanArray array) throws IOException {
    // Indices are long because these arrays report long lengths; elements are written in index
    // order.
    for (long i = 0; i < array.length(); ++i) {
      writeBoolean(array.get(i));
    }
  }

  @Override
  public void copyFromArray(final IntArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      writeInt(array.get(i));
    }
  }

  @Override
  public void copyFromArray(final LongArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      writeLong(array.get(i));
    }
  }

  @Override
  public void copyFromArray(final FloatArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      writeFloat(array.get(i));
    }
  }

  @Override
  public void copyFromArray(final DoubleArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      writeDouble(array.get(i));
    }
  }

  @Override
  public void writeArrayInt(final long numEntries, final WriterCallBackInt callback) throws IOException {
    // The callback is asked for indices 0 to numEntries - 1 in order; a numEntries of zero or less
    // writes nothing.
    for (long i = 0; i < numEntries; ++i) {
      writeInt(callback.getValue(i));
    }
  }

  @Override
  public void writeArrayLong(long numEntries, WriterCallBackLong callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      writeLong(callback.getValue(i));
    }
  }

  @Override
  public void writeArrayFloat(long numEntries, WriterCallBackFloat callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      writeFloat(callback.getValue(i));
    }
  }

  @Override
  public void writeArrayDouble(long numEntries, WriterCallBackDouble callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      writeDouble(callback.getValue(i));
    }
  }

  @Override
  public void writeArrayByte(final long numEntries, final WriterCallBackByte callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      writeByte(callback.getValue(i));
    }
  }

  @Override
  public void writeArrayTimeWithTimeZone(MultiByteArray multiByteArray) throws IOException {
    // Each entry becomes 8 bytes: the int at byte offset 0, then the int at the timezone offset
    // within the same entry.
    for (long i = 0; i < multiByteArray.length(); ++i) {
      writeInt(multiByteArray.getInt(i, 0));
      writeInt(multiByteArray.getInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }
  }

  @Override
  public void writeArrayTimestampWithTimeZone(MultiByteArray multiByteArray) throws IOException {
    for (long i = 0; i < multiByteArray.length(); ++i) {
      // Each entry becomes 12 bytes: the long at byte offset 0, then the int at the timezone
      // offset within the same entry.
      writeLong(multiByteArray.getLong(i, 0));
      writeInt(multiByteArray.getInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET));
    }
  }

}
