/*
 * Appends the error code and then the text to the caller's builder, and logs the result with the
 * throwable at the given level.
 */
package app.audio;

public abstract class ErrorLogger {
    public static void logError(int errorCode, StringBuilder sb, String text, AppContext appCore, int level, Throwable throwable) {
        sb.append(Integer.toString(errorCode));
        sb.append(text);
        appCore.logException(level, sb.toString(), throwable);
    }
}
