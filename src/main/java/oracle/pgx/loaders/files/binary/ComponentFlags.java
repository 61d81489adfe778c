/*
 * Packs five presence flags for graph components into one byte and unpacks them, each flag owning
 * a single bit: node key 0x1, node labels 0x2, edge label 0x4, edge key 0x8, property names 0x10.
 */
package oracle.pgx.loaders.files.binary;

class ComponentFlags {

  final boolean hasNodeKey;
  final boolean hasEdgeKey;
  final boolean hasNodeLabels;
  final boolean hasEdgeLabel;
  final boolean hasPropertyNames;

  private final static byte NODE_KEY_BIT_MASK = 0x1;
  private final static byte NODE_LABEL_BIT_MASK = 0x2;
  private final static byte EDGE_LABEL_BIT_MASK = 0x4;
  private final static byte EDGE_KEY_BIT_MASK = 0x8;
  private final static byte PROPERTY_NAMES_BIT_MASK = 0x10;

  /**
   * Arguments come in a different order from the bit order, so they must be passed as node key,
   * edge key, node labels, edge label, property names.
   */
  ComponentFlags(
      boolean hasNodeKey,
      boolean hasEdgeKey,
      boolean hasNodeLabels,
      boolean hasEdgeLabel,
      boolean hasPropertyNames
      ) {
    this.hasNodeKey = hasNodeKey;
    this.hasEdgeKey = hasEdgeKey;
    this.hasNodeLabels = hasNodeLabels;
    this.hasEdgeLabel = hasEdgeLabel;
    this.hasPropertyNames = hasPropertyNames;
  }

  /**
   * Example: with node key and node labels set the result is 0x1 | 0x2 = 0x03.
   */
  byte toByte() {
    byte result = 0;
    if (hasNodeKey) {
      result |= NODE_KEY_BIT_MASK;
    }
    if (hasEdgeKey) {
      result |= EDGE_KEY_BIT_MASK;
    }
    if (hasNodeLabels) {
      result |= NODE_LABEL_BIT_MASK;
    }
    if (hasEdgeLabel) {
      result |= EDGE_LABEL_BIT_MASK;
    }
    if (hasPropertyNames) {
      result |= PROPERTY_NAMES_BIT_MASK;
    }

    return result;
  }

  /**
   * Only the five defined bits are tested; the upper three bits of the byte are ignored.
   */
  static ComponentFlags fromByte(byte flags) {
    return new ComponentFlags(
        hasFlag(flags, NODE_KEY_BIT_MASK),
        hasFlag(flags, EDGE_KEY_BIT_MASK),
        hasFlag(flags, NODE_LABEL_BIT_MASK),
        hasFlag(flags, EDGE_LABEL_BIT_MASK),
        hasFlag(flags, PROPERTY_NAMES_BIT_MASK)
    );
  }

  private static boolean hasFlag(byte value, byte bitmask) {
    return (value & bitmask) != 0;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ComponentFlags{");
    sb.append("hasNodeKey=").append(hasNodeKey);
    sb.append(", hasEdgeKey=").append(hasEdgeKey);
    sb.append(", hasNodeLabels=").append(hasNodeLabels);
    sb.append(", hasEdgeLabel=").append(hasEdgeLabel);
    sb.append(", hasPropertyNames=").append(hasPropertyNames);
    sb.append('}');
    return sb.toString();
  }

}
