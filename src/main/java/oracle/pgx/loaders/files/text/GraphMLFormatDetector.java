/*
 * Recognises GraphML input and builds a loading configuration from its key declarations. Each call
 * to createXmlStreamReader reopens the file at getUri() and replaces the stream, reader and XML
 * reader fields, so matchesContents and doAnalyze each read the file from its start. close
 * releases the chain opened last, together with the base class resources. doAnalyze reuses
 * GraphMLLoader.parseProperties to collect node and edge properties, then turns them into a
 * GRAPHML config with string node ids.
 */
package oracle.pgx.loaders.files.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.FileGraphConfigBuilder;
import oracle.pgx.config.Format;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.files.FileFormatDetector;
import oracle.pgx.loaders.location.FileGraphLocation;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.vfs.VirtualFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphMLFormatDetector extends FileFormatDetector {

  /**
   * The stream chain from the latest createXmlStreamReader call, kept in fields so close can
   * release it after matchesContents or doAnalyze return.
   */
  private InputStream inputStream = null;
  private InputStreamReader inputStreamReader = null;
  private BufferedReader bufferedReader = null;
  private XMLStreamReader reader = null;

  private static final Logger LOG = LoggerFactory.getLogger(GraphMLFormatDetector.class);

  GraphMLFormatDetector(FileGraphLocation location) {
    super(location);
  }

  @Override
  public void close() throws IOException {
    // Closes in the order given: the buffered reader first, then the wrapped reader and the raw
    // stream, then the base class.
    AutoCloseableHelper
        .closeAll(
            IOException.class, bufferedReader, inputStreamReader, inputStream, super::close);
  }

  private XMLStreamReader createXmlStreamReader() throws XMLStreamException, IOException {
    // A reader from an earlier call exists, so its buffered reader is closed before the fields get
    // a fresh chain that starts at the beginning of the file.
    if (reader != null) {
      bufferedReader.close();
    }

    VirtualFileManager vfm = VirtualFileManager.getInstance();
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // do not resolve external entities
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // Decoding uses the PGX-wide charset, the same one GraphMLLoader reads with.
    Charset charset = PgxCharset.getCharset();

    inputStream = vfm.getInputStream(getUri());
    inputStreamReader = new InputStreamReader(inputStream, charset);
    bufferedReader = new BufferedReader(inputStreamReader);

    reader = factory.createXMLStreamReader(bufferedReader);
    return reader;
  }

  @Override
  protected List<String> getFileExtensions() {
    return Collections.singletonList("graphml");
  }

  public boolean matchesContents() throws LoaderException {
    try {
      XMLStreamReader xmlReader = createXmlStreamReader();
      // If the first event reached is not a start tag, a loader error is raised instead of a false
      // result.
      if (xmlReader.nextTag() != XMLStreamConstants.START_ELEMENT) {
        throw new LoaderException(
                LoaderUtils.createGraphMLParsingErrorMessage(
                        getFilename(),
                        ErrorMessages.getMessage("EXPECTED_START_OF_ELEMENT"),
                        xmlReader.getLocation()));
      }
      // Only the root element's local name is compared, so any namespace prefix is ignored.
      return xmlReader.getLocalName().equals("graphml");
    } catch (XMLStreamException e) {
      // XML that the StAX reader cannot parse counts as not GraphML, so detection reports no match
      // rather than failing.
      return false;
    } catch (IOException e) {
      throw new LoaderException(
              ErrorMessages.getMessage("CANNOT_READ_THE_FILE", getUri()),
              e);
    }
  }

  @Override
  public FileGraphConfig doAnalyze() throws LoaderException {
    Map<String, PropertyType> vertexProperties = new LinkedHashMap<>();
    Map<String, PropertyType> edgeProperties = new LinkedHashMap<>();
    try {
      XMLStreamReader xmlReader = createXmlStreamReader();

      // parse header
      int next = xmlReader.nextTag();
      if (next != XMLStreamConstants.START_ELEMENT) {
        throw new LoaderException(
                LoaderUtils.createGraphMLParsingErrorMessage(
                        getFilename(),
                        ErrorMessages.getMessage("EXPECTED_START_OF_ELEMENT"),
                        xmlReader.getLocation()));
      }

      // A root other than graphml stays the current element so parseProperties inspects it
      // directly; a graphml root is stepped past to its first child.
      if (!xmlReader.getLocalName().equals("graphml")) {
        // support loading uncompliant files
        LOG.warn("Missing 'graphml' tag");
      } else {
        xmlReader.nextTag();
      }

      // Collects key declarations until the first non-key element. The linked maps keep document
      // order, which becomes the property order of the config and so the positional order in which
      // the loader binds data values.
      GraphMLLoader.parseProperties(xmlReader, vertexProperties, edgeProperties);
    } catch (IOException e) {
      throw new LoaderException(
              ErrorMessages.getMessage("CANNOT_READ_THE_FILE", getUri()),
              e);
    } catch (XMLStreamException e) {
      throw new LoaderException(
              LoaderUtils.createGraphMLParsingErrorMessage(
                      getFilename(),
                      ErrorMessages.getMessage("GRAPHML_PARSING_EXCEPTION"),
                      e.getLocation()),
              e);
    } catch (GmParseException e) {
      throw new LoaderException(
              LoaderUtils.createGraphMLParsingErrorMessage(getFilename(), e),
              e);
    }

    // Node ids are always typed as strings here, whatever the id values look like.
    FileGraphConfigBuilder builder = FileGraphConfigBuilder.forFormat(Format.GRAPHML)
            .setNodeIdType(IdType.STRING)
            .setUri(getUri());

    for (Map.Entry<String, PropertyType> entry : vertexProperties.entrySet()) {
      builder.addNodeProperty(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, PropertyType> entry : edgeProperties.entrySet()) {
      builder.addEdgeProperty(entry.getKey(), entry.getValue());
    }

    return builder.build();
  }

  private String getFilename() {
    // Last path segment of the URI, used only to label error messages.
    return Paths.get(getUri()).getFileName().toString();
  }
}
