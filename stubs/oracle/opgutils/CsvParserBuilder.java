/*
 * Small replacement of the CsvParserBuilder class of another product (a builder of its CSV record
 * reader and writer), written for this project with only the members that its code calls.
 */
package oracle.opgutils;

/**
 * Builds a {@link CsvParser}. Defaults: delimiter {@code ','}, no minimum record size.
 */
public class CsvParserBuilder {

    private char delimiter = ',';
    private int minRecordSize = 0;

    public CsvParserBuilder() {
    }

    /**
     * Sets the character between fields.
     */
    public CsvParserBuilder withDelimiterChar(char delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    /**
     * Sets the least number of fields a record read must have; 0 or less means no minimum.
     */
    public CsvParserBuilder withMinRecordSize(int minRecordSize) {
        this.minRecordSize = minRecordSize;
        return this;
    }

    public CsvParser build() {
        return new CsvParser(delimiter, minRecordSize);
    }
}
