/*
 * Takes a string or a boolean, each call returning a sink for chaining.
 */
package data.field;

import java.io.IOException;

public interface ValueSink {

    ValueSink writeString(String name) throws IOException;

    ValueSink writeBool(boolean bool) throws IOException;
}
