/*
 * Small replacement of the CsvParser class of another product (its CSV record reader and writer),
 * written for this project with only the members that its code calls.
 */
package oracle.opgutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes records of delimiter-separated text. A field may be enclosed in double quotes;
 * a quoted field may hold the delimiter, line breaks and quotes, a quote written as two quotes
 * ({@code ""}). Records end with {@code \n}, {@code \r\n} or {@code \r}. Made by
 * {@link CsvParserBuilder}.
 */
public class CsvParser {

    private static final char QUOTE = '"';

    private final char delimiter;
    private final int minRecordSize;

    CsvParser(char delimiter, int minRecordSize) {
        this.delimiter = delimiter;
        this.minRecordSize = minRecordSize;
    }

    /**
     * Reads the next record. An empty line is a record of one empty field.
     *
     * @return the fields of the record, or {@code null} at the end of the input
     * @throws IllegalArgumentException when a quoted field is not closed, a closing quote is
     *     followed by something other than the delimiter or the end of the line, or the record has
     *     fewer fields than the minimum record size
     */
    public String[] readRecord(BufferedReader reader) throws IOException {
        int c = reader.read();
        if (c < 0) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean afterClosingQuote = false;
        while (true) {
            if (quoted) {
                if (c < 0) {
                    throw new IllegalArgumentException("unterminated quoted field");
                }
                if (c == QUOTE) {
                    reader.mark(1);
                    int next = reader.read();
                    if (next == QUOTE) {
                        field.append(QUOTE);
                    } else {
                        quoted = false;
                        afterClosingQuote = true;
                        if (next >= 0) {
                            reader.reset();
                        }
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c < 0 || c == '\n' || c == '\r') {
                if (c == '\r') {
                    reader.mark(1);
                    if (reader.read() != '\n') {
                        reader.reset();
                    }
                }
                fields.add(field.toString());
                break;
            } else if (c == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
                afterClosingQuote = false;
            } else if (afterClosingQuote) {
                throw new IllegalArgumentException("unexpected character '" + (char) c
                        + "' after a closing quote");
            } else if (c == QUOTE && field.length() == 0) {
                quoted = true;
            } else {
                field.append((char) c);
            }
            c = reader.read();
        }
        if (fields.size() < minRecordSize) {
            throw new IllegalArgumentException("record has " + fields.size() + " fields, expected at least "
                    + minRecordSize);
        }
        return fields.toArray(new String[0]);
    }

    /**
     * Writes one record followed by {@code "\n"}. A {@code null} field is written empty; a field
     * holding the delimiter, a quote, {@code \r} or {@code \n} is quoted, its quotes doubled.
     */
    public void writeRecord(Writer writer, String[] record) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < record.length; i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            String field = record[i];
            if (field == null) {
                continue;
            }
            if (needsQuotes(field)) {
                line.append(QUOTE);
                for (int j = 0; j < field.length(); j++) {
                    char ch = field.charAt(j);
                    if (ch == QUOTE) {
                        line.append(QUOTE);
                    }
                    line.append(ch);
                }
                line.append(QUOTE);
            } else {
                line.append(field);
            }
        }
        line.append('\n');
        writer.write(line.toString());
    }

    private boolean needsQuotes(String field) {
        for (int i = 0; i < field.length(); i++) {
            char ch = field.charAt(i);
            if (ch == delimiter || ch == QUOTE || ch == '\r' || ch == '\n') {
                return true;
            }
        }
        return false;
    }
}
