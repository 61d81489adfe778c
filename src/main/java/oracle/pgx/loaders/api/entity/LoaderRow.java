package oracle.pgx.loaders.api.entity;

/**
 * A row of a table read by a parser: its key (null for tables without keys) and its property
 * values.
 */
public class LoaderRow extends LoaderElement {

    private Object key;

    public LoaderRow(int numProperties) {
        super(numProperties);
    }

    @Override
    public void clear() {
        super.clear();
        key = null;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }
}
