/*
 * Declares primitive reads, bulk copies into runtime arrays, per-element callback reads and
 * skipping over a PGB stream. The default methods turn a stored field width in bytes into the
 * matching read.
 */
package oracle.pgx.loaders.files.binary;

import java.io.IOException;

import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;

/**
 * Represents the interface for reading from PGB.
 */
interface PgbReadAdapter extends PgbAdapter {
  long available() throws IOException;

  byte readByte() throws IOException;

  int readInt() throws IOException;

  long readLong() throws IOException;

  float readFloat() throws IOException;

  double readDouble() throws IOException;

  boolean readBoolean() throws IOException;

  /**
   * Math.toIntExact throws ArithmeticException when the long does not fit in an int, for example
   * at 2^31.
   */
  default int readLongAsInt() throws IOException {
    return Math.toIntExact(readLong());
  }

  /**
   * Only widths 1, 4 and 8 are accepted; any other width throws IllegalArgumentException whose
   * message is the width. A 1-byte value is signed, so a stored byte of 0xFF yields -1.
   */
  default int readIntForSize(int size) throws IOException {
    switch (size) {
      case 1:
        return readByte();
      case 4:
        return readInt();
      case 8:
        return readLongAsInt();
      default:
        throw new IllegalArgumentException(String.valueOf(size));
    }
  }

  /**
   * Uses the same dispatch as readIntForSize, except that the 8-byte case returns the long without
   * narrowing.
   */
  default long readLongForSize(int size) throws IOException {
    switch (size) {
      case 1:
        return readByte();
      case 4:
        return readInt();
      case 8:
        return readLong();
      default:
        throw new IllegalArgumentException(String.valueOf(size));
    }
  }

  void copyIntoArray(byte[] array) throws IOException;

  /**
   * Copies exactly array.length bytes through the length-taking overload.
   */
  default void copyIntoArraySequential(byte[] array) throws IOException {
    copyIntoArraySequential(array, array.length);
  }

  void copyIntoArraySequential(byte[] array, int length) throws IOException;

  void copyIntoArray(BooleanArray array) throws IOException;

  void copyIntoArray(IntArray array) throws IOException;

  void copyIntoArray(LongArray array) throws IOException;

  void copyIntoArray(FloatArray array) throws IOException;

  void copyIntoArray(DoubleArray array) throws IOException;

  void copyTimeWithTimezoneIntoArray(MultiByteArray array) throws IOException;

  void copyTimestampWithTimezoneIntoArray(MultiByteArray array) throws IOException;

  void readArrayInt(long numElements, ReaderCallBackInt callBack) throws IOException;

  void readArrayLong(long numElements, ReaderCallBackLong callBack) throws IOException;

  void readArrayFloat(long numElements, ReaderCallBackFloat callBack) throws IOException;

  void readArrayDouble(long numElements, ReaderCallBackDouble callBack) throws IOException;

  void readArrayByte(long numElements, ReaderCallBackByte callBack) throws IOException;

  void skip(long numBytes) throws IOException;

  /**
   * The index is a long, so the callbacks can address element counts beyond the int range.
   */
  interface ReaderCallBackInt {
    void setValue(long index, int value);
  }

  interface ReaderCallBackLong {
    void setValue(long index, long value);
  }

  interface ReaderCallBackFloat {
    void setValue(long index, float value);
  }

  interface ReaderCallBackDouble {
    void setValue(long index, double value);
  }

  interface ReaderCallBackByte {
    void setValue(long index, byte value);
  }
}
