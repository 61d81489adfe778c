package oracle.pgx.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Reads graph configs from JSON. The {@code "format"} key picks the config class:
 * {@code "two_tables"} gives a {@link TwoTablesTextGraphConfig}, every other format a
 * {@link FileGraphConfig}.
 */
public class FileGraphConfigFactory {

    private final ObjectMapper mapper = new ObjectMapper();

    public FileGraphConfigFactory() {
    }

    /**
     * Reads the JSON config file at the given path (UTF-8).
     *
     * @throws IOException if the file cannot be read or is not a valid graph config
     */
    public AbstractFileGraphConfig fromFilePath(String path) throws IOException {
        return fromJson(Files.readString(Paths.get(path), StandardCharsets.UTF_8));
    }

    /**
     * Reads a graph config from JSON text.
     *
     * @throws IOException if the text is not a valid graph config (bad JSON, missing or unknown
     *         format, unknown key, bad value)
     */
    public AbstractFileGraphConfig fromJson(String text) throws IOException {
        try {
            JsonNode tree = mapper.readTree(text);
            Format format = readFormat(tree);
            Class<? extends AbstractFileGraphConfig> configClass =
                    format == Format.TWO_TABLES ? TwoTablesTextGraphConfig.class : FileGraphConfig.class;
            return mapper.treeToValue(tree, configClass);
        } catch (JsonProcessingException e) {
            throw new IOException(describe(e), e);
        }
    }

    private static Format readFormat(JsonNode tree) throws IOException {
        String knownFormats = Arrays.toString(Format.values());
        JsonNode formatNode = tree == null ? null : tree.get("format");
        if (formatNode == null || formatNode.isNull()) {
            throw new IOException(ErrorMessages.getMessage("GRAPH_CONFIG_MISSING_FORMAT", knownFormats));
        }
        if (formatNode.isTextual()) {
            for (Format format : Format.values()) {
                if (format.name().equalsIgnoreCase(formatNode.textValue())) {
                    return format;
                }
            }
        }
        throw new IOException(ErrorMessages.getMessage("GRAPH_CONFIG_UNKNOWN_FORMAT", formatNode.toString(), knownFormats));
    }

    /**
     * Returns Jackson's message without its source location, prefixed by the place of the bad
     * entry (such as {@code vertex_props[1].type}).
     */
    private static String describe(JsonProcessingException e) {
        StringBuilder path = new StringBuilder();
        if (e instanceof JsonMappingException) {
            for (JsonMappingException.Reference reference : ((JsonMappingException) e).getPath()) {
                if (reference.getFieldName() != null) {
                    if (path.length() > 0) {
                        path.append('.');
                    }
                    path.append(reference.getFieldName());
                } else if (reference.getIndex() >= 0) {
                    path.append('[').append(reference.getIndex()).append(']');
                }
            }
        }
        if (path.length() == 0) {
            return ErrorMessages.getMessage("INVALID_GRAPH_CONFIG", e.getOriginalMessage());
        }
        return ErrorMessages.getMessage("INVALID_GRAPH_CONFIG_ENTRY", path.toString(), e.getOriginalMessage());
    }
}
