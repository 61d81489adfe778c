/*
 * Writes an edge label in PGB form by delegating to the edge-label writer that BinPropertyWriter
 * creates for a string property; getSize reports that writer's size and write emits the property.
 */
package oracle.pgx.loaders.files.binary;

import java.io.IOException;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BinEdgeLabelWriter {

    private final BinPropertyWriter<?> impl;

    public BinEdgeLabelWriter(DataStructureFactory dataStructureFactory,
            PgbWriteAdapter dataAdapter, GmStringProperty edgeLabel)
            throws StorerException {
        this.impl = BinPropertyWriter.createBinEdgeLabelWriter(dataStructureFactory,
                PropertyType.STRING, dataAdapter, edgeLabel, null);
    }

    public long getSize() {
        return impl.getSize();
    }

    public void write() throws IOException {
        impl.writeProperty();
    }
}
