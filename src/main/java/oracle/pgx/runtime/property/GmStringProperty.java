package oracle.pgx.runtime.property;

/**
 * A property of strings; a value may be null.
 */
public interface GmStringProperty extends GmProperty<String> {

    String get(long index);
}
