package internal;

/**
 * Marker type of the extra constructor parameter that keeps a public constructor apart from a
 * private one with the same other parameters; callers pass null.
 */
public final class PortMapping {
    private PortMapping() {
    }
}
