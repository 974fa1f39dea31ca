/*
 * Checked exception that extends Throwable directly and carries only a message.
 */
package app.audio;

public final class StreamException extends Throwable {
    public StreamException(String msg) {
        super(msg);
    }
}
