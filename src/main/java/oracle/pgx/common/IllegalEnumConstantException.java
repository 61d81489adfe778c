package oracle.pgx.common;

import java.util.StringJoiner;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Thrown when a {@code switch} meets an enum constant it does not handle.
 */
public class IllegalEnumConstantException extends RuntimeException {

    /**
     * Names the constant that was not handled.
     */
    public IllegalEnumConstantException(Enum<?> constant) {
        super(ErrorMessages.getMessage("ILLEGAL_ENUM_CONSTANT", constant,
                constant == null ? null : constant.getDeclaringClass().getSimpleName()));
    }

    private IllegalEnumConstantException(String message) {
        super(message);
    }

    /**
     * Creates (does not throw) the exception for a place where only the given constants are
     * handled; the message lists them.
     */
    @SafeVarargs
    public static <E extends Enum<E>> IllegalEnumConstantException create(E... values) {
        String enumName = values.length == 0 ? "?" : values[0].getDeclaringClass().getSimpleName();
        StringJoiner expected = new StringJoiner(", ");
        for (E value : values) {
            expected.add(String.valueOf(value));
        }
        return new IllegalEnumConstantException(
                ErrorMessages.getMessage("ILLEGAL_ENUM_CONSTANT_EXPECTED", enumName, expected.toString()));
    }
}
