package data.config;

/**
 * Registers encoders on a registry handed to it, so one set of registrations can be applied to
 * several registries.
 */
public interface ConfigurationFactory {
    void configure(EncoderConfig config);
}
