package oracle.pgx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The error texts of the library. Each key maps to a {@link MessageFormat} template in
 * {@code ErrorMessages.properties} next to this class; the file is read once.
 */
public final class ErrorMessages {

    private static final String RESOURCE = "ErrorMessages.properties";

    private static final Properties TEMPLATES = loadTemplates();

    private ErrorMessages() {
    }

    /**
     * Formats the template of {@code key} with {@code args}. A key without a template is returned
     * as it is (the arguments are then not used). Numbers in plain placeholders ({@code {0}}) are
     * written without digit grouping.
     */
    public static String getMessage(String key, Object... args) {
        String template = TEMPLATES.getProperty(key);
        if (template == null) {
            return key;
        }
        MessageFormat format = new MessageFormat(template, Locale.ROOT);
        if (args == null || args.length == 0) {
            return format.format(new Object[0]);
        }
        Object[] values = args.clone();
        Format[] formats = format.getFormatsByArgumentIndex();
        for (int i = 0; i < values.length; i++) {
            boolean plainPlaceholder = i >= formats.length || formats[i] == null;
            if (plainPlaceholder && values[i] instanceof Number) {
                values[i] = String.valueOf(values[i]);
            }
        }
        return format.format(values);
    }

    private static Properties loadTemplates() {
        Properties properties = new Properties();
        try (InputStream in = ErrorMessages.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("resource " + RESOURCE + " not found next to "
                        + ErrorMessages.class.getName());
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + RESOURCE, e);
        }
        return properties;
    }
}
