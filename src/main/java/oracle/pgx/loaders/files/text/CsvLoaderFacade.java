/*
 * Connects CSV to graph loading and storing. Loading runs through a PgxLoader over a
 * FileGraphParsingContext, with CsvParser as the parser factory. Storing runs through CsvStorer,
 * and no format detector is offered. Both paths cast the config to FileGraphConfig.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.text.parsers.CsvParser;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * The facade for .csv loading
 *
 */
public class CsvLoaderFacade extends AbstractLoaderFacade {

  @Override
  protected Format getFormat() {
    return Format.CSV;
  }

  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners,
      GraphConfig graphConfig) {
    // This is an assertion only. With assertions off, a config that is not a FileGraphConfig
    // surfaces as a ClassCastException on the cast.
    assert matches(graphConfig);
    FileGraphParsingContext parsingContext =
        new FileGraphParsingContext((FileGraphConfig) graphConfig);
    GraphLoadingContext loadingContext =
        new GraphLoadingContext(origin, listeners, parsingContext, CsvParser::new);
    return new PgxLoader(loadingContext);
  }

  @Override
  public Storer getStorer(TaskContext origin, GraphConfig graphConfig) {
    assert matches(graphConfig);
    return new CsvStorer(origin, (FileGraphConfig) graphConfig);
  }

  /**
   * Detector is not supported for this file type.
   */
  @Nullable
  @Override
  public FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation graphLocation) {
    // Returns null, so callers must handle the absence of a detector for CSV.
    return null;
  }
}
