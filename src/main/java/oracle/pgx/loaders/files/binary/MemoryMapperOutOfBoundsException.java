/*
 * Index-out-of-bounds error whose message comes from the MEMORY_MAPPER_WRONG_ESTIMATION template,
 * filled with estimate, extra amount requested, current limit, segment size and position.
 */
package oracle.pgx.loaders.files.binary;

import oracle.pgx.common.util.ErrorMessages;

class MemoryMapperOutOfBoundsException extends IndexOutOfBoundsException {

  MemoryMapperOutOfBoundsException(
      long estimation,
      long additionallyRequested,
      long currentLimit,
      long segmentSize,
      long position
      ) {
    super(ErrorMessages.getMessage(
        "MEMORY_MAPPER_WRONG_ESTIMATION",
        estimation,
        additionallyRequested,
        currentLimit,
        segmentSize,
        position
    )
    );
  }

}
