/*
 * Binds the PGB format to the loader framework. It hands out a PgbLoader or a PgbStorer for file
 * graph configs, and a PgbFormatDetector for file locations.
 */
package oracle.pgx.loaders.files.binary;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class PgbLoaderFacade extends AbstractLoaderFacade {

  @Override
  protected Format getFormat() {
    return Format.PGB;
  }

  /**
   * The assert is checked only when assertions are enabled; the cast still requires the config to
   * be a FileGraphConfig.
   */
  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    assert matches(config);
    return new PgbLoader(origin, listeners, (FileGraphConfig) config);
  }

  @Override
  public Storer getStorer(TaskContext origin, GraphConfig config) {
    assert matches(config);
    return new PgbStorer(origin, (FileGraphConfig) config);
  }

  /**
   * Locations that are not file locations get null, meaning no PGB detection is offered for them.
   */
  @Override
  public @Nullable FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation location) {
    if (location instanceof  FileGraphLocation)
    return new PgbFormatDetector((FileGraphLocation)location);
    return null;
  }

}
