/*
 * Appends an int's decimal text, then a suffix, to the caller's builder and returns that same
 * builder; for example, 42 with "ms" adds "42ms".
 */
package app.sip;

public abstract class IntBuilderAppend {
    public static StringBuilder append(int value, StringBuilder builder, String suffix) {
        builder.append(Integer.toString(value));
        builder.append(suffix);
        return builder;
    }
}
