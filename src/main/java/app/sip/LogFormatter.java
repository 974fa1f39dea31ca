/*
 * Finishes a log message by appending the int to the prefix, then passes it with the level and
 * throwable to the engine's logThrowable.
 */
package app.sip;

import app.audio.AppContext;

public abstract class LogFormatter {
    public static void log(int value, StringBuilder prefix, AppContext engine, int level, Throwable throwable) {
        // The prefix builder is changed in place, so reusing it keeps these digits.
        prefix.append(Integer.toString(value));
        engine.logThrowable(level, prefix.toString(), throwable);
    }
}
