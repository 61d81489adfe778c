package oracle.pgx.loaders.files.binary;

import java.io.IOException;

/**
 * Base interface of the PGB read and write adapters.
 */
interface PgbAdapter extends AutoCloseable{
  /**
   * Close any underlying stream/seekable channel etc
   */
  @Override
  void close() throws IOException;
}
