/*
 * A fixed catalog of known backends, which BackendAddressDb uses to seed rows and to migrate their
 * URLs and hub lists on upgrade. Each entry is built with enabled false, so an address built from
 * any preset starts out non-editable.
 */
package app.db;

/**
 * Each entry carries a display name, a base URL, a comma-separated list of hub URLs and a flag
 * that BackendAddress copies into editable.
 */
public enum BackendPreset {
    CENTRAL("Northwind", "https://central.northwind.example:8543",
            "ws://hub1.northwind.example:10020,ws://hub1.northwind.example,ws://hub2.northwind.example:10020,ws://hub2.northwind.example", false),
    CENTRAL_WSS("Northwind WSS", "https://central.northwind.example:8543",
            "wss://hub1.northwind.example:10020,wss://hub1.northwind.example,wss://hub2.northwind.example:10020,wss://hub2.northwind.example", false),
    STAGING("Northwind-Staging", "https://staging-central.northwind.example:8543", "ws://staging.hubs.northwind.example:10020", false),
    STAGING_WSS("Northwind-Staging WSS", "https://staging-central.northwind.example:8543", "wss://staging.hubs.northwind.example:10020", false),
    CHINA("China", "https://central.northwind-cn.example:8543", "ws://hub1.northwind-cn.example:10020,ws://hub1.northwind-cn.example,ws://hub3.northwind-cn.example:10020,ws://hub3.northwind-cn.example", false),
    BANGLADESH("Bangladesh", "https://central.northwind-bd.example:8543", "ws://hub1.northwind-bd.example:10020", false),
    INDONESIA("Indonesia", "https://central.northwind-id.example:443", "ws://hub1.northwind-id.example:10020", false);

    /**
     * These fields are public and not final. Any code can change a constant's values for the whole
     * process, including the names that the database helper matches titles against.
     */
    public String name;
    public String url;
    public String hubs;
    /**
     * A boxed Boolean. BackendAddress copies it into a primitive boolean, so a null here would
     * throw NullPointerException on unboxing.
     */
    public Boolean enabled;

    BackendPreset(final String name, final String url, final String hubs, Boolean visible) {
        this.name = name;
        this.url = url;
        this.hubs = hubs;
        this.enabled = visible;
    }
}
