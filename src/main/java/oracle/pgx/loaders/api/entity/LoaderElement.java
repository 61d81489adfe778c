package oracle.pgx.loaders.api.entity;

import java.util.Arrays;

/**
 * One element read by a parser: a vertex, an edge or a row, with one property slot per configured
 * property. A parser reuses one instance per kind and overwrites it on each read, so the driver
 * uses an element before it asks for the next one.
 */
public abstract class LoaderElement {

    /**
     * The line number of an element whose parser does not record lines.
     */
    public static final long NO_LINE_NUMBER = -1;

    private final Object[] properties;

    private long lineNumber = NO_LINE_NUMBER;

    /**
     * @param numProperties the number of property slots; slot {@code i} holds the value of the
     *     i-th property config
     */
    protected LoaderElement(int numProperties) {
        this.properties = new Object[numProperties];
    }

    /**
     * Resets the element for the next read: all property slots to null and the line number to
     * {@link #NO_LINE_NUMBER}. Subclasses also reset their keys and labels.
     */
    public void clear() {
        Arrays.fill(properties, null);
        lineNumber = NO_LINE_NUMBER;
    }

    /**
     * Sets the 1-based line of the input the element was read from.
     */
    public void setLineNumber(long lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Returns the 1-based line of the element, or {@link #NO_LINE_NUMBER} when it is not known.
     */
    public long getLineNumber() {
        return lineNumber;
    }

    /**
     * Sets slot {@code index}: the raw text of the value or a value already parsed; null means
     * "no value" (the property default applies).
     */
    public void setProperty(int index, Object value) {
        properties[index] = value;
    }

    public Object getProperty(int index) {
        return properties[index];
    }

    public int getNumProperties() {
        return properties.length;
    }
}
