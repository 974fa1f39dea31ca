package data.field;

import java.io.IOException;

/**
 * Writes the fields of one object as named properties.
 */
public interface ObjectEncoder<T> {
    void encode(T value, PropertyWriter dst) throws IOException;
}
