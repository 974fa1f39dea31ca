package data.config;

import data.field.ObjectEncoder;

/**
 * The registration side of an encoder registry, as seen by a {@link ConfigurationFactory}.
 */
public interface EncoderConfig {
    <T> EncoderConfig registerEncoder(Class<T> cls, ObjectEncoder<? super T> enc);
}
