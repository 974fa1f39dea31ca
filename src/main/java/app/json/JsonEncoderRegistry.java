package app.json;

import data.config.ConfigurationFactory;
import data.config.EncoderConfig;

import data.field.Encoder;
import data.field.EncodingException;
import data.field.ObjectEncoder;
import data.field.PropertyWriter;
import data.field.ValueEncoder;
import data.field.ValueSink;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON encoder registry.
 * Registry and factory for JSON encoders of object instances.
 */
public final class JsonEncoderRegistry implements EncoderConfig {

    /**
     * Holds exact-class encoders. registerEncoder and registerSimpleEncoder each remove the class
     * from the other map, so a class is never in both.
     */
    private final Map<Class<?>, ObjectEncoder<?>> encoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> hierarchyEncoders = new HashMap<>();
    /**
     * Used when neither map matches a value. The default throws EncodingException instead of
     * writing output.
     */
    private ObjectEncoder<Object> fallbackEncoder = objectEncoder;
    private boolean serializeNulls = false;

    public JsonEncoderRegistry() {
        // Registered through registerSimpleEncoder, so callers can replace any of these with
        // registerEncoder.
        registerSimpleEncoder(String.class, stringEncoder);
        registerSimpleEncoder(Boolean.class, booleanEncoder);
        registerSimpleEncoder(Date.class, dateEncoder);
    }

    /**
     * Create an {@link Encoder} backed by this registry.
     *
     * @return Encoder instance.
     */
    public Encoder createEncoder() {
        return new Encoder() {

            public String encode(Object value) {
                StringWriter sw = new StringWriter();
                try {
                    // StringWriter never throws IOException, so the empty catch cannot hide a
                    // write error.
                    writeTo(value, sw);
                } catch (IOException e) {
                    // it's a StringWriter so this won't happen
                }
                return sw.toString();
            }

            public void writeTo(Object value, Writer dest) throws IOException {
                // Each call makes a new writer from the registry's current state, so changes to
                // the registry after createEncoder still affect later calls.
                JsonValueWriter dw = new JsonValueWriter(dest, encoders, hierarchyEncoders, fallbackEncoder, serializeNulls);
                // Passes false to writeValue for the top-level value.
                dw.writeValue(value, false);
                dw.finish();
            }
        };
    }

    /**
     * Pass this registry to the provided factory for configuration.
     *
     * @param cf configuration factory
     * @return this
     */
    public JsonEncoderRegistry configure(ConfigurationFactory cf) {
        cf.configure(this);
        return this;
    }

    /**
     * Set the null-value flag handed to each writer.
     * Defaults to false.
     *
     * @param serializeNulls new value
     * @return this
     */
    public JsonEncoderRegistry setSerializeNulls(boolean serializeNulls) {
        this.serializeNulls = serializeNulls;
        return this;
    }

    @Override
    public <T  >JsonEncoderRegistry registerEncoder(Class<T> cls, ObjectEncoder<? super T> enc) {
        // Replacing an entry for the same class drops the earlier encoder.
        encoders.put(cls, enc);
        hierarchyEncoders.remove(cls);
        return this;
    }

    /**
     * Register a new custom encoder.
     *
     * @param cls     class of values
     * @param encoder value encoder
     * @param <T>     value type
     * @return this
     */
    public <T >JsonEncoderRegistry registerSimpleEncoder(Class<T> cls, ValueEncoder<T> encoder) {
        // Replacing an entry for the same class drops the earlier encoder; removing it from
        // encoders keeps the two maps disjoint.
        this.hierarchyEncoders.put(cls, encoder);
        this.encoders.remove(cls);
        return this;
    }

    // string value writer implementation
    private static final ValueEncoder<String> stringEncoder = (value, dst) -> {
        dst.writeString(value);
    };

    // boolean value writer implementation
    private static final ValueEncoder<Boolean> booleanEncoder = (value, dst) -> {
        dst.writeBool(value);
    };

    // default fallback writer implementation

    private static final ObjectEncoder<Object> objectEncoder = (value, dst) -> {
        reportMissingEncoder(value, dst);
    };

    // date value writer implementation

    private static final DateEncoder dateEncoder = new DateEncoder();

    private static final class DateEncoder implements ValueEncoder<Date> {

        /**
         * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
         * caller.
         */
        private static final DateFormat format;

        static {
            // Formats in UTC with a literal Z and milliseconds, for example
            // 2020-01-02T03:04:05.006Z. Locale.US keeps the digits ASCII.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void writeDate(Date date, ValueSink dst) throws IOException {
            String formattedDate = format.format(date);
            dst.writeString(formattedDate);
        }
    }

    private static void reportMissingEncoder(Object value, PropertyWriter dst) {
        // A null value would throw NullPointerException here, not EncodingException.
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
