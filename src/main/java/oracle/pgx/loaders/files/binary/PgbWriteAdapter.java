/*
 * Declares the write side of a PGB adapter, on top of PgbAdapter. Single primitives, byte arrays
 * and the runtime's typed arrays all go through one implementation. The writeArray methods take an
 * element count and a callback instead of a filled array, so the caller supplies each value by
 * index rather than building the array first.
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
 * Interface for all adapter implementations supporting writing.
 */
interface PgbWriteAdapter extends PgbAdapter {

  void writeByte(byte val) throws IOException;

  void writeInt(int val) throws IOException;

  void writeLong(long val) throws IOException;

  void writeFloat(float val) throws IOException;

  void writeDouble(double val) throws IOException;

  void writeBoolean(boolean val) throws IOException;

  void copyFromArray(byte[] src) throws IOException;

  void copyFromArraySequential(byte[] src) throws IOException;

  void copyFromArray(BooleanArray src) throws IOException;

  void copyFromArray(IntArray src) throws IOException;

  void copyFromArray(LongArray src) throws IOException;

  void copyFromArray(FloatArray src) throws IOException;

  void copyFromArray(DoubleArray src) throws IOException;

  /**
   * The count and the callback index are both long, so these sequences are not tied to the int
   * range of Java arrays.
   */
  void writeArrayInt(long numElements, WriterCallBackInt callback) throws IOException;

  void writeArrayLong(long numElements, WriterCallBackLong callback) throws IOException;

  void writeArrayFloat(long numElements, WriterCallBackFloat callback) throws IOException;

  void writeArrayDouble(long numElements, WriterCallBackDouble callback) throws IOException;

  void writeArrayByte(long numElements, WriterCallBackByte callback) throws IOException;

  void writeArrayTimeWithTimeZone(MultiByteArray arr) throws IOException;

  void writeArrayTimestampWithTimeZone(MultiByteArray arr) throws IOException;

  /**
   * Gives the value at one position. The five callback interfaces share this shape and differ only
   * in return type.
   */
  interface WriterCallBackInt {
    int getValue(long idx);
  }

  interface WriterCallBackLong {
    long getValue(long idx);
  }

  interface WriterCallBackFloat {
    float getValue(long idx);
  }

  interface WriterCallBackDouble {
    double getValue(long idx);
  }

  interface WriterCallBackByte {
    byte getValue(long idx);
  }

}
