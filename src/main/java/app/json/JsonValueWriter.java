package app.json;

import android.util.JsonWriter;

import data.field.FieldDescriptor;
import data.field.ObjectEncoder;
import data.field.PropertyWriter;
import data.field.ValueEncoder;
import data.field.ValueSink;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON text: objects with an ObjectEncoder become JSON objects, values with a
 * ValueEncoder become bare JSON values, numbers and collections are written directly, and anything
 * else goes to the fallback encoder.
 */
final class JsonValueWriter implements PropertyWriter, ValueSink {

    private final JsonWriter json;
    private final Map<Class<?>, ObjectEncoder<?>> encoders;
    private final Map<Class<?>, ValueEncoder<?>> hierarchyEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;
    private final boolean serializeNulls;

    JsonValueWriter(Writer dest, Map<Class<?>, ObjectEncoder<?>> encoders,
                    Map<Class<?>, ValueEncoder<?>> hierarchyEncoders,
                    ObjectEncoder<Object> fallbackEncoder, boolean serializeNulls) {
        this.json = new JsonWriter(dest);
        // A bare string or number may stand alone as the whole output.
        this.json.setLenient(true);
        this.encoders = encoders;
        this.hierarchyEncoders = hierarchyEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.serializeNulls = serializeNulls;
    }

    /**
     * @param inline write an encoded object's fields into the object being written, without
     *               braces of its own
     */
    @SuppressWarnings("unchecked")
    void writeValue(Object value, boolean inline) throws IOException {
        if (value == null) {
            json.nullValue();
            return;
        }
        ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) encoders.get(value.getClass());
        if (objectEncoder != null) {
            writeEncoded(objectEncoder, value, inline);
            return;
        }
        ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) findValueEncoder(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.writeDate(value, this);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                writeValue(item, false);
            }
            json.endArray();
        } else {
            writeEncoded(fallbackEncoder, value, inline);
        }
    }

    void finish() throws IOException {
        json.flush();
    }

    /**
     * The exact class first, then any registered supertype.
     */
    private ValueEncoder<?> findValueEncoder(Class<?> cls) {
        ValueEncoder<?> encoder = hierarchyEncoders.get(cls);
        if (encoder != null) {
            return encoder;
        }
        for (Map.Entry<Class<?>, ValueEncoder<?>> entry : hierarchyEncoders.entrySet()) {
            if (entry.getKey().isAssignableFrom(cls)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void writeEncoded(ObjectEncoder<Object> encoder, Object value, boolean inline) throws IOException {
        if (!inline) {
            json.beginObject();
        }
        encoder.encode(value, this);
        if (!inline) {
            json.endObject();
        }
    }

    @Override
    public PropertyWriter writeDouble(FieldDescriptor field, double value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public PropertyWriter writeBoolean(FieldDescriptor field, boolean value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public PropertyWriter writeLong(FieldDescriptor field, long value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public PropertyWriter writeInt(FieldDescriptor field, int value) throws IOException {
        json.name(field.getName()).value(value);
        return this;
    }

    @Override
    public PropertyWriter writeObject(FieldDescriptor field, Object obj) throws IOException {
        if (obj == null && !serializeNulls) {
            return this;
        }
        json.name(field.getName());
        writeValue(obj, false);
        return this;
    }

    @Override
    public ValueSink writeString(String name) throws IOException {
        json.value(name);
        return this;
    }

    @Override
    public ValueSink writeBool(boolean bool) throws IOException {
        json.value(bool);
        return this;
    }
}
