/*
 * Reads the binary format's values one at a time from a DataInputStream, so numbers are decoded
 * big-endian as DataInputStream defines. Every bulk method loops over single reads in index order,
 * either setting array slots or handing each index and value to a callback, and stops with the
 * stream's exception if input runs out partway. The adapter closes the stream in close.
 */
package oracle.pgx.loaders.files.binary;

import com.google.common.io.ByteStreams;

import java.io.DataInputStream;
import java.io.IOException;

import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

final class InStreamDataAdapter implements PgbReadAdapter {

  private final DataInputStream inStream;

  InStreamDataAdapter(DataInputStream inStream) {
    this.inStream = inStream;
  }

  @Override
  public void close() throws IOException {
    inStream.close();
  }

  @Override
  public long available() throws IOException {
    return inStream.available();
  }

  @Override
  public byte readByte() throws IOException {
    return inStream.readByte();
  }

  @Override
  public int readInt() throws IOException {
    return inStream.readInt();
  }

  @Override
  public long readLong() throws IOException {
    return inStream.readLong();
  }

  @Override
  public float readFloat() throws IOException {
    return inStream.readFloat();
  }

  @Override
  public double readDouble() throws IOException {
    return inStream.readDouble();
  }

  /**
   * Booleans take one byte each; any nonzero byte reads as true, so 0x02 is true.
   */
  @Override
  public boolean readBoolean() throws IOException {
    return readByte() != 0;
  }

  @Override
  public void copyIntoArray(byte[] array) throws IOException {
    copyIntoArraySequential(array);
  }

  /**
   * Fills only the first size slots of array; the caller must keep size at most array.length.
   */
  @Override
  public void copyIntoArraySequential(byte[] array, int size) throws IOException {
    for (int i = 0; i < size; i++) {
      array[i] = readByte();
    }
  }

  @Override
  public void copyIntoArray(BooleanArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.set(i, readBoolean());
    }
  }

  @Override
  public void copyIntoArray(IntArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.set(i, readInt());
    }
  }

  @Override
  public void copyIntoArray(LongArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.set(i, readLong());
    }
  }

  @Override
  public void copyIntoArray(FloatArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.set(i, readFloat());
    }
  }

  @Override
  public void copyIntoArray(DoubleArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.set(i, readDouble());
    }
  }

  /**
   * Each element takes 8 input bytes: an int stored at offset 0 and a second int stored at
   * TIMEZONE_PART_OFFSET within the element.
   */
  @Override
  public void copyTimeWithTimezoneIntoArray(MultiByteArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.setInt(i, 0, readInt());
      array.setInt(i, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, readInt());
    }
  }

  /**
   * Each element takes 12 input bytes: a long at offset 0 followed by an int at
   * TIMEZONE_PART_OFFSET.
   */
  @Override
  public void copyTimestampWithTimezoneIntoArray(MultiByteArray array) throws IOException {
    for (long i = 0; i < array.length(); ++i) {
      array.setLong(i, 0, readLong());
      array.setInt(i, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, readInt());
    }
  }

  /**
   * Reads exactly numEntries ints and passes each with its index to the callback; zero entries
   * reads nothing.
   */
  @Override
  public void readArrayInt(long numEntries, PgbReadAdapter.ReaderCallBackInt callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      callback.setValue(i, readInt());
    }
  }

  @Override
  public void readArrayLong(long numEntries, PgbReadAdapter.ReaderCallBackLong callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      callback.setValue(i, readLong());
    }
  }

  @Override
  public void readArrayFloat(long numEntries, PgbReadAdapter.ReaderCallBackFloat callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      callback.setValue(i, readFloat());
    }
  }

  @Override
  public void readArrayDouble(long numEntries, PgbReadAdapter.ReaderCallBackDouble callback) throws IOException {
    for (long i = 0; i < numEntries; ++i) {
      callback.setValue(i, readDouble());
    }
  }

  @Override
  public void readArrayByte(long numEntries, PgbReadAdapter.ReaderCallBackByte callback) throws IOException{
    for (long i = 0; i < numEntries; ++i) {
      callback.setValue(i, readByte());
    }
  }

  /**
   * Skips exactly the given number of bytes or throws EOFException if the stream ends sooner,
   * unlike a plain skip that may stop short.
   */
  @Override
  public void skip(long bytes) throws IOException {
    ByteStreams.skipFully(inStream, bytes);
  }

}
