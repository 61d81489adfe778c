/*
 * Table-level CSV facade. It reports CSV, stores a table through CsvTableStorer, and loads one
 * through a PgxTableLoader on a FileTableParsingContext. Both paths cast the table config to
 * FileTableConfig after a match check that runs only as an assertion.
 */
package oracle.pgx.loaders.files.text;

import java.util.List;

import oracle.pgx.config.FileTableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.AbstractTableLoaderFacade;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.api.heterogeneous.PgxTableLoader;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.loaders.files.text.parsers.CsvParser;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public class CsvTableLoaderFacade extends AbstractTableLoaderFacade {

  @Override
  protected Format getFormat() {
    return Format.CSV;
  }

  @Override
  public TableStorer getTableStorer(TaskContext origin, GraphTableConfig tableConfig) {
    assert matches(tableConfig);
    return new CsvTableStorer(origin, (FileTableConfig) tableConfig);
  }

  @Override
  public TableLoader getTableLoader(TaskContext origin, List<GraphBuilderListener> listeners,
      GraphTableConfig tableConfig) {
    assert matches(tableConfig);
    FileTableParsingContext parsingContext = new FileTableParsingContext((FileTableConfig) tableConfig);
    // This CsvParser is the loader's parser class, not the opgutils one used for storing.
    TableLoadingContext loadingContext =
        new TableLoadingContext(origin, listeners, parsingContext, CsvParser::new);
    return new PgxTableLoader(loadingContext);
  }

}
