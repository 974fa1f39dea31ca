/*
 * Appends two strings to the caller's builder in place, then returns all its text.
 */
package app.sip;

public abstract class BuilderJoin {
    public static String appendBoth(StringBuilder builder, String left, String right) {
        builder.append(left);
        builder.append(right);
        return builder.toString();
    }
}
