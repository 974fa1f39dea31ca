package app.events;

/**
 * On-air state of the unit as the service reports it to the screens.
 */
public enum Status {
    ON_AIR,
    OFF_AIR,
    NOT_SUPPORTED
}
