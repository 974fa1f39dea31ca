/*
 * Counts changes in a fixed one-minute window and, once the count reaches maxChangesPerMin, marks
 * itself blocked by setting blockedUntil to the current elapsed time. After that, countChange
 * returns at once and isUnblocked reports false. The constructor calls reset, which stores the
 * logging AppContext, the limit and the tag and restarts the window. logChange writes the
 * limiter's state through that AppContext.
 */
package app.audio;

import android.os.SystemClock;

public final class ChangeRateLimiter {
    public long maxChangesPerMin = 60;
    public long changedCount = 0;
    public long windowStart = 0;
    public long lastChanged = 0;
    /**
     * Zero means not blocked; any other value is the elapsed-realtime moment blocking began.
     */
    public long blockedUntil = 0;
    public String tag = "";
    public AppContext server = null;

    public ChangeRateLimiter(AppContext appCore, long maxResultsPerMin, String tag) {
        reset(appCore, maxResultsPerMin, tag);
    }

    /**
     * Leaves changedCount and blockedUntil as they were, so a reset does not lift a block.
     */
    public final void reset(AppContext appCore, long maxResultsPerMin, String tag) {
        this.server = appCore;
        this.maxChangesPerMin = maxResultsPerMin;
        this.lastChanged = 0;
        boolean initialized = AppContext.initialized;

        this.windowStart = SystemClock.elapsedRealtime();
        this.tag = tag;
    }

    public final void logChange(String prefix) {
        if (this.server != null) {
            // Skips building the message unless the server's log level is at least 3.
            if (3 <= this.server.logLevel) {

                StringBuilder searchLog = new StringBuilder().append(prefix);
                searchLog.append(" [changelimiter ");
                searchLog.append(this.tag);
                searchLog.append(" maxchangepermin: ");
                searchLog.append(Long.toString(this.maxChangesPerMin));
                searchLog.append(", changedcount: ");
                searchLog.append(Long.toString(this.changedCount));
                searchLog.append(" blockdfor: ");
                searchLog.append(Long.toString(this.lastChanged));
                searchLog.append(" lastchanged: ");
                // The value after lastchanged is whole seconds since windowStart, so 90500 ms
                // gives 90.
                searchLog.append(Long.toString((SystemClock.elapsedRealtime() - this.windowStart) / 1000));
                this.server.log(3, searchLog.toString(), false);
            }
        }
    }

    public final boolean isUnblocked() {
        return this.blockedUntil == 0;
    }

    public final void countChange() {
        if (this.blockedUntil != 0) return;

        boolean initialized = AppContext.initialized;
        // A new window opens after more than 60 s, or when the clock reads earlier than
        // windowStart.
        if (SystemClock.elapsedRealtime() - this.windowStart > 60000 || SystemClock.elapsedRealtime() - windowStart < 0) {
            this.windowStart = SystemClock.elapsedRealtime();
            this.changedCount = 0;
        }
        this.changedCount++;

        // With the default limit of 60, the 60th change in one window blocks; a limit of 0 or 1
        // blocks on the first change.
        if (this.changedCount >= this.maxChangesPerMin) {
            this.blockedUntil = SystemClock.elapsedRealtime();
            StringBuilder searchLog = new StringBuilder();

            if (this.tag.length() > 0) {
                searchLog.append("EVENT,(warn) blocking changes for ");
                searchLog.append(this.tag);
                searchLog.append(" (");
                searchLog.append(Long.toString(this.changedCount));
                searchLog.append(")");
            } else {
                searchLog.append("EVENT,(warn) blocking changes (");
                searchLog.append(Long.toString(this.changedCount));
                searchLog.append(")");
            }

            logChange(searchLog.toString());
        }
    }
}
