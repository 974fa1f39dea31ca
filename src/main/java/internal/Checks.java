package internal;

/**
 * Null checks that name the expression that gave the null.
 */
public final class Checks {
    private Checks() {
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
