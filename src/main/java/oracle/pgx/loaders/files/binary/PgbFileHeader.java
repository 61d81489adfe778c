/*
 * Plain holder for header sizes and counts, used to compute byte offsets for skipping.
 */
package oracle.pgx.loaders.files.binary;

class PgbFileHeader {
  int nodeSize;
  int edgeSize;
  int rowSize;
  int numNodes;
  long numEdges;
  long numRows;
}
