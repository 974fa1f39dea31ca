package app.events;

/**
 * Base type of listeners handed to the measurement client (MeasurementWrapper.registerListener).
 */
public interface EventCallback {
}
