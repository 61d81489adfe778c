package oracle.pgx.loaders.api;

/**
 * Restricts what a parsing context reads. File sources read everything and take null.
 */
public interface FilterContext {
}
