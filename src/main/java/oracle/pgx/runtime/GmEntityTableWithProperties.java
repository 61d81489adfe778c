package oracle.pgx.runtime;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A vertex, edge or row table together with its properties by name (in config order).
 *
 * @param <T> the type of the table
 */
public abstract class GmEntityTableWithProperties<T extends MemoryResource> implements MemoryResource {

    private final T entityTable;
    private final PropertyMap properties;
    /**
     * False for a view on a graph's data; the graph owns the table parts and properties then.
     */
    private final boolean ownsData;
    private boolean closed;

    protected GmEntityTableWithProperties(T entityTable, PropertyMap properties, boolean ownsData) {
        this.entityTable = entityTable;
        this.properties = properties == null ? new PropertyMap() : properties;
        this.ownsData = ownsData;
    }

    public T getEntityTable() {
        return entityTable;
    }

    public PropertyMap getPropertiesWithNames() {
        return properties;
    }

    /**
     * Releases the table, its properties and what {@link #closeOwnParts()} adds, unless this is a
     * view on a graph's data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (ownsData) {
            for (GmProperty<?> property : properties.values()) {
                property.close();
            }
            closeOwnParts();
            entityTable.close();
        }
    }

    /**
     * Releases the parts a subclass adds (labels); called once by {@link #close()} when the object
     * owns its data.
     */
    protected abstract void closeOwnParts();
}
