/*
 * Turns an object into text, written to a Writer or returned.
 */
package data.field;

import java.io.IOException;
import java.io.Writer;

public interface Encoder {
    void writeTo(Object obj, Writer writer) throws IOException;

    String encode(Object obj);
}
