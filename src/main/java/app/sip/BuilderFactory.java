/*
 * Wraps one string in a new StringBuilder so callers can keep appending.
 */
package app.sip;

public abstract class BuilderFactory {
    public static StringBuilder create(String value) {
        return new StringBuilder().append(value);
    }
}
