/*
 * Writes values tagged with a FieldDescriptor, as one of four primitive types or as an object;
 * each method returns a PropertyWriter so calls can be chained.
 */
package data.field;

import java.io.IOException;

public interface PropertyWriter {

    PropertyWriter writeDouble(FieldDescriptor field, double value) throws IOException;

    PropertyWriter writeBoolean(FieldDescriptor field, boolean value) throws IOException;

    PropertyWriter writeLong(FieldDescriptor field, long value) throws IOException;

    PropertyWriter writeInt(FieldDescriptor field, int value) throws IOException;

    PropertyWriter writeObject(FieldDescriptor field, Object obj) throws IOException;
}
