/*
 * Appends an int's decimal text to the builder and returns everything built so far.
 */
package app.sip;

public abstract class IntFormat {
    public static String append(int value, StringBuilder builder) {
        builder.append(Integer.toString(value));
        return builder.toString();
    }
}
