package app.audio;

import android.os.SystemClock;

/** One queued outgoing packet of SockSenderThread, stamped when it was made. */
public final class LogRecord {
    public SockTransport owner;
    public int kind;
    public byte[] data;
    public int length;
    public long createdAt;

    public LogRecord(SockTransport owner, int kind, byte[] data, int length) {
        this.owner = owner;
        this.kind = kind;
        this.data = data;
        this.length = length;
        this.createdAt = SystemClock.elapsedRealtime();
    }
}
