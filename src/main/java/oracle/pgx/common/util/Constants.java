package oracle.pgx.common.util;

/**
 * Defaults shared by the storers.
 */
public final class Constants {

    /**
     * Separator of the CSV storers when the config names none.
     */
    public static final char DEFAULT_CSV_STORING_SEPARATOR = ',';

    /**
     * Separator of the other text storers when the config names none.
     */
    public static final char DEFAULT_FILE_STORING_SEPARATOR = ' ';

    private Constants() {
    }
}
