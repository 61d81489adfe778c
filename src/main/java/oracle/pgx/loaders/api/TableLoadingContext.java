package oracle.pgx.loaders.api;

import java.util.List;
import java.util.function.IntFunction;

import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * What {@link oracle.pgx.loaders.api.heterogeneous.PgxTableLoader} needs to load a table: the
 * task context, the listeners, the parsing context and a way to create the parser of each
 * partition.
 */
public class TableLoadingContext {

    private final TaskContext origin;
    private final List<GraphBuilderListener> listeners;
    private final TableParsingContext<?> parsingContext;
    private final IntFunction<SeparatedParser> parserCreator;

    /**
     * @param origin the task context of the load
     * @param listeners told about the loaded vertices, edges and rows
     * @param parsingContext the context every parser is created with
     * @param parserFactory creates the parser of a partition from {@code parsingContext}
     */
    public <C extends TableParsingContext<?>> TableLoadingContext(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            C parsingContext,
            ParserFactory<? super C, ? extends SeparatedParser> parserFactory) {
        this.origin = origin;
        this.listeners = listeners;
        this.parsingContext = parsingContext;
        this.parserCreator = partition -> parserFactory.create(parsingContext, partition);
    }

    public TaskContext getOrigin() {
        return origin;
    }

    public List<GraphBuilderListener> getListeners() {
        return listeners;
    }

    public TableParsingContext<?> getParsingContext() {
        return parsingContext;
    }

    /**
     * Returns a new parser of the given partition.
     */
    public SeparatedParser createParser(int partition) {
        return parserCreator.apply(partition);
    }
}
