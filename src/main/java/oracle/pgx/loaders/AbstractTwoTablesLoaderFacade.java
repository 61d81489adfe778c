package oracle.pgx.loaders;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesTextGraphConfig;
import oracle.pgx.loaders.location.GraphLocation;

/**
 * Base of the facades of the two-tables format; each subclass handles one datastore.
 */
public abstract class AbstractTwoTablesLoaderFacade extends AbstractLoaderFacade {

    @Override
    protected Format getFormat() {
        return Format.TWO_TABLES;
    }

    /**
     * Returns whether the config is in the two-tables format and, for a two-tables config, whether
     * its datastore is this facade's. A config of another class with format two-tables matches too;
     * the subclass decides what to do with it.
     */
    @Override
    public boolean matches(GraphConfig config) {
        if (!super.matches(config)) {
            return false;
        }
        if (config instanceof TwoTablesTextGraphConfig) {
            return ((TwoTablesTextGraphConfig) config).getDatastore() == getDatastore();
        }
        return true;
    }

    /**
     * Returns the datastore this facade handles.
     */
    protected abstract TwoTablesDatastore getDatastore();

    /**
     * Returns whether the location is of this facade's datastore.
     */
    protected abstract boolean matchesDatastoreType(GraphLocation location);
}
