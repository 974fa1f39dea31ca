package data.field;

import java.io.IOException;

/**
 * Writes one object as a single bare value (a string, a boolean).
 */
public interface ValueEncoder<T> {
    /**
     * The one method, so an encoder can be a lambda; it takes its name from the date encoder, the
     * one implementation written as a class.
     */
    void writeDate(T value, ValueSink dst) throws IOException;
}
