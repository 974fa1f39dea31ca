/*
 * Creates a new StringBuilder holding the prefix followed by the suffix.
 */
package app.sip;

public abstract class BuilderConcat {
    public static StringBuilder newBuilderWith(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }
}
