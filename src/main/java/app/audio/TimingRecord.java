/*
 * Plain holder for a named item's first and last seen times, byte total and maximum size.
 */
package app.audio;

public final class TimingRecord {
    public String name = "";
    public long firstSeen = 0;
    public long lastSeen = 0;
    public long totalBytes = 0;
    public long maxSize = 0;
}
