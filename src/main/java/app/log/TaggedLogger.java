/*
 * Writes Android log messages under one tag, with an optional bracketed prefix built from extra
 * tags. Debug and verbose output is filtered by the lowest level that Log.isLoggable allows for
 * the tag, which is found once in the constructor. Error, warn and wtf always log. Messages go
 * through String.format with Locale.US only when arguments are given.
 */
package app.log;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

public class TaggedLogger {

    private final String tag;
    private final GmsLogger wrappedLogger;
    private final int logLevel;
    private final String prefix;

    /**
     * Tags net and rx give the prefix '[net,rx] '; no extra tags give an empty prefix.
     */
    public TaggedLogger(String tag, String... tags) {
        if (tags.length == 0) {
            prefix = "";
        } else {
            StringBuilder builder = new StringBuilder();

            builder.append('[');

            for (String t : tags) {
                if (builder.length() > 1) {
                    builder.append(",");
                }
                builder.append(t);
            }
            builder.append("] ");

            prefix = builder.toString();
        }

        this.tag = tag;
        this.wrappedLogger = new GmsLogger(tag);

        // lowest level that is loggable for this tag
        int logLevel = Log.VERBOSE;
        // If no level is loggable the loop ends at ASSERT + 1, so isLoggable is false for every
        // level.
        while (logLevel <= Log.ASSERT) {
            if (Log.isLoggable(tag, logLevel)) {
                break;
            } else {
                logLevel++;
            }
        }
        this.logLevel = logLevel;
    }

    public void debug(String msg, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(msg, args));
        }
    }

    public void errorWithThrowable(String msg, Throwable tr, Object... args) {
        Log.e(tag, formatMessage(msg, args), tr);
    }

    public void error(String msg, Object... args) {
        Log.e(tag, formatMessage(msg, args));
    }

    protected String formatMessage(String msg, Object... args) {
        // Without arguments msg skips String.format, so a literal '%' is kept.
        if (args != null && args.length > 0) {
            msg = String.format(Locale.US, msg, args);
        }
        return prefix.concat(msg);
    }

    public boolean isLoggable(int level) {
        return logLevel <= level;
    }

    public void verbose(String msg, Object... args) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, formatMessage(msg, args));
        }
    }

    public void warn(String msg, Object... args) {
        Log.w(tag, formatMessage(msg, args));
    }

    public void wtfWithThrowable(String msg, Throwable tr, Object... args) {
        Log.wtf(tag, formatMessage(msg, args), tr);
    }

    public void wtf(Throwable t) {
        Log.wtf(tag, t);
    }
}
