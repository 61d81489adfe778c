/*
 * Plugs the adjacency-list format into the loader framework. It names ADJ_LIST as its format and
 * builds a PgxLoader over a file parsing context, with AdjListParser as the parser factory.
 * Storing goes to AdjListStorer, and there is no format detection; matches defers entirely to the
 * base class.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoadingContext;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.PgxLoader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.text.parsers.AdjListParser;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * The facade for .adj loading
 *
 */
public class AdjListLoaderFacade extends AbstractLoaderFacade {

  @Override
  public boolean matches(GraphConfig graphConfig) {
    return super.matches(graphConfig);
  }

  @Override
  protected Format getFormat() {
    return Format.ADJ_LIST;
  }

  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners,
      GraphConfig graphConfig) {
    // This is only checked when assertions are enabled. Otherwise a config that is not file based
    // fails on the cast below with a ClassCastException.
    assert matches(graphConfig);
    FileGraphParsingContext parsingContext =
        new FileGraphParsingContext((AbstractFileGraphConfig) graphConfig);
    // AdjListParser::new is a constructor reference, passed as a factory rather than as a parser
    // instance.
    GraphLoadingContext loadingContext =
        new GraphLoadingContext(origin, listeners, parsingContext, AdjListParser::new);
    return new PgxLoader(loadingContext);
  }

  @Override
  public Storer getStorer(TaskContext origin, GraphConfig graphConfig) {
    assert matches(graphConfig);
    return new AdjListStorer(origin, graphConfig);
  }

  /**
   * Detector is not supported for this file type.
   */
  @Nullable
  @Override
  public FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation graphLocation) {
    // Callers get null and must not assume that a detector exists.
    return null;
  }
}
