/*
 * Appends an integer to the caller's builder and logs the whole builder text at the given level.
 */
package app.audio;

public abstract class IntLogger {
    public static void logAppend(int intValue, StringBuilder sb, AppContext appCore, int level, boolean showLog) {
        sb.append(Integer.toString(intValue));
        appCore.log(level, sb.toString(), showLog);
    }
}
