/*
 * Adds a vertex label set to the table-and-properties pair kept by the superclass, and releases
 * those labels in closeOwnParts.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A vertex table with its properties and its vertex labels (null when there are none).
 *
 * @param <T> the type of the vertex table
 */
public class GmVertexTableWithProperties<T extends GmVertexTable> extends GmEntityTableWithProperties<T> {

    private final GmSetProperty<String> vertexLabels;

    public GmVertexTableWithProperties(T vertexTable, PropertyMap vertexProperties,
            GmSetProperty<String> vertexLabels) {
        this(vertexTable, vertexProperties, vertexLabels, true);
    }

    /**
     * Package-private so that views can pass ownsData false, as
     * GmGraphWithProperties.getMainVertexTable does; the public constructor always passes true.
     */
    GmVertexTableWithProperties(T vertexTable, PropertyMap vertexProperties, GmSetProperty<String> vertexLabels,
            boolean ownsData) {
        super(vertexTable, vertexProperties, ownsData);
        this.vertexLabels = vertexLabels;
    }

    public T getVertexTable() {
        return getEntityTable();
    }

    public PropertyMap getVertexPropertiesWithNames() {
        return getPropertiesWithNames();
    }

    public GmSetProperty<String> getVertexLabels() {
        return vertexLabels;
    }

    @Override
    protected void closeOwnParts() {
        // The labels are null when none were loaded, so they are closed only if present.
        if (vertexLabels != null) {
            vertexLabels.close();
        }
    }
}
