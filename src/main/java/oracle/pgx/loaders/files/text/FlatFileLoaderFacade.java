/*
 * Connects the flat file format to the loader framework. It reports FLAT_FILE as its format,
 * builds a loader whose context parses files with FlatFileParser, and builds a FlatFileStorer for
 * writing; format detection is not offered, so that lookup returns null.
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
import oracle.pgx.loaders.files.text.parsers.FlatFileParser;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class FlatFileLoaderFacade extends AbstractLoaderFacade {

  @Override
  protected Format getFormat() {
    return Format.FLAT_FILE;
  }

  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> graphBuilderListeners,
      GraphConfig config) {
    // The assertion runs only with assertions enabled; without it a config of another type fails
    // at the cast below.
    assert matches(config);
    FileGraphParsingContext fileContext = new FileGraphParsingContext((AbstractFileGraphConfig) config);
    GraphLoadingContext loadingContext = new GraphLoadingContext(origin,
        graphBuilderListeners,
        fileContext,
        FlatFileParser::new);
    return new PgxLoader(loadingContext);
  }

  @Override
  public Storer getStorer(TaskContext origin, GraphConfig config) {
    assert matches(config);
    return new FlatFileStorer(origin, config);
  }

  @Override
  @Nullable
  public FormatDetector<FileGraphLocation> getFormatDetector(GraphLocation location) {
    // no format detection for flat files
    return null;
  }
}
