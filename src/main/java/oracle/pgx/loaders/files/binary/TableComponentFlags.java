package oracle.pgx.loaders.files.binary;

/**
 * Mapper between the bits of bitmask constructed according to the following schema and corresponding derived
 * flags:
 * <ol>
 * <li>bit 0 - hasKeys, if set, it is expected that a key mapping accompanies the vertex or edge data file</li>
 * <li>bit 1 - hasLabel, if set, it is expected that a label set mapping accompanies the
 * vertex data file, or a label mapping accompanies the edge data file</li>
 * <li>bit 2 - hasPropertyNames, if set, it is expected that for each of the vertex data and edge data file in the PGB
 * file, correspondingly a property name mapping accompanies the vertex data file, or edge data file</li>
 * </ol>
 *
 * Bits 3-7 are currently unused.
 *
 */
class TableComponentFlags {

  final boolean hasKeys;
  final boolean hasLabel;
  final boolean hasPropertyNames;

  /**
   * One mask per documented bit. All three fit in the low bits of a byte, so the (byte) casts lose
   * nothing.
   */
  private static final byte KEY_BIT_MASK = 1;
  private static final byte LABEL_BIT_MASK = (byte) (1 << 1);
  private static final byte PROPERTY_NAMES_BIT_MASK = (byte) (1 << 2);

  TableComponentFlags(boolean hasKeys, boolean hasLabel, boolean hasPropertyNames) {
    this.hasKeys = hasKeys;
    this.hasLabel = hasLabel;
    this.hasPropertyNames = hasPropertyNames;
  }

  /**
   * Packs the flags into bits 0 to 2 and leaves bits 3 to 7 zero. For example, keys and property
   * names without a label give 1 | 4 = 5.
   */
  byte toByte() {
    byte flags = 0;
    if (hasKeys) {
      flags |= KEY_BIT_MASK;
    }
    if (hasLabel) {
      flags |= LABEL_BIT_MASK;
    }
    if (hasPropertyNames) {
      flags |= PROPERTY_NAMES_BIT_MASK;
    }
    return flags;
  }

  /**
   * Only bits 0 to 2 are read, so anything set in bits 3 to 7 is dropped and does not come back
   * from toByte().
   */
  static TableComponentFlags fromByte(byte flags) {
    return new TableComponentFlags(hasFlag(flags, KEY_BIT_MASK),
        hasFlag(flags, LABEL_BIT_MASK), hasFlag(flags, PROPERTY_NAMES_BIT_MASK));
  }

  private static boolean hasFlag(byte value, byte bitmask) {
    return (value & bitmask) != 0;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("TableComponentFlags{");
    sb.append("hasKeys=").append(hasKeys);
    sb.append(", hasLabel=").append(hasLabel);
    sb.append(", hasPropertyNames=").append(hasPropertyNames);
    sb.append('}');
    return sb.toString();
  }
}
