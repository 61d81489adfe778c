package oracle.pgx.loaders.location;

/**
 * Where the data of a graph lives. Format detectors and facades check the concrete kind (for
 * example {@link FileGraphLocation}) to decide whether they can handle it.
 */
public interface GraphLocation {
}
