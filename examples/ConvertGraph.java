import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.config.FileGraphConfigFactory;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.files.FileLoader;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Loads the graph that one JSON config describes and stores it in the format of a second one.
 * <p>
 * Run from the project root, after {@code mvn -B -q compile dependency:build-classpath
 * -Dmdep.outputFile=target/classpath.txt}:
 * <pre>
 * java -cp "target/classes:$(cat target/classpath.txt)" examples/ConvertGraph.java IN.json OUT.json
 * </pre>
 */
public class ConvertGraph {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ConvertGraph IN.json OUT.json");
            System.exit(2);
        }
        PropertyMap vertexProps = new PropertyMap();
        PropertyMap edgeProps = new PropertyMap();
        ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
        ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
        GmGraph graph;
        try (Loader loader = FileLoader.fromFile(args[0])) {
            graph = loader.loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabel);
        }
        System.out.println("vertices: " + graph.numNodes() + ", edges: " + graph.numEdges());
        System.out.println("vertex properties: " + vertexProps.keySet());
        System.out.println("edge properties: " + edgeProps.keySet());

        AbstractFileGraphConfig outConfig = new FileGraphConfigFactory().fromFilePath(args[1]);
        try (Storer storer = GraphIo.findFacade(outConfig).getStorer(TaskContext.DEFAULT_TASK_CONTEXT, outConfig)) {
            storer.storeGraphAndProperties(graph, vertexProps, edgeProps, vertexLabels.get(), edgeLabel.get(), true);
        }
        System.out.println("stored as " + outConfig.getFormat());
    }
}
