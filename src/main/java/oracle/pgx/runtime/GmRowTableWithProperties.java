package oracle.pgx.runtime;

import oracle.pgx.runtime.property.PropertyMap;

/**
 * A row table with its properties.
 *
 * @param <T> the type of the row table
 */
public class GmRowTableWithProperties<T extends GmRowTable> extends GmEntityTableWithProperties<T> {

    public GmRowTableWithProperties(T rowTable, PropertyMap rowProperties) {
        super(rowTable, rowProperties, true);
    }

    /**
     * Overridden so that the raw type also returns a {@link GmRowTable}.
     */
    @Override
    public T getEntityTable() {
        return super.getEntityTable();
    }

    public T getRowTable() {
        return getEntityTable();
    }

    /**
     * A row table has no labels, so there is nothing more to release.
     */
    @Override
    protected void closeOwnParts() {
    }
}
