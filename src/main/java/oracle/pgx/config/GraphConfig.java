package oracle.pgx.config;

/**
 * Base of every graph config: says in which format the graph is stored.
 */
public abstract class GraphConfig {

    /**
     * Returns the format of the graph data.
     */
    public abstract Format getFormat();

    /**
     * Returns the character between the components of a vector value in text files, or null for
     * the default.
     */
    public abstract Character getVectorComponentDelimiter();
}
