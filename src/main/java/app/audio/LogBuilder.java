/*
 * Appends an integer and then text to the given builder and returns the combined string.
 */
package app.audio;

public abstract class LogBuilder {
    public static String appendIntAndText(int intValue, StringBuilder sb, String text) {
        sb.append(Integer.toString(intValue));
        sb.append(text);
        return sb.toString();
    }
}
