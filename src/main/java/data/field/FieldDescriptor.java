/*
 * Names one field and attaches annotation instances to it, stored by annotation type so each type
 * appears at most once. A built descriptor is immutable: of gives one with no properties, and the
 * Builder collects properties and copies them into an unmodifiable map on build. Two descriptors
 * are equal when both their names and their property maps are equal.
 */
package data.field;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;

    /**
     * Each value is keyed by its own annotationType(), which is what lets getProperty cast it to
     * the requested type.
     */
    private final Map<Class<?>, Annotation> properties;

    private FieldDescriptor(String name, Map<Class<?>, Annotation> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no annotation of that type was added.
     */
    public <T extends Annotation> T getProperty(Class<T> annotationType) {
        return (T) properties.get(annotationType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;
        FieldDescriptor that = (FieldDescriptor) o;
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{" +
                "name=" + name +
                ", properties=" + properties.values() +
                "}";
    }

    public static final class Builder {
        private final String name;

        /**
         * Stays null until the first addProperty call, so a builder with no properties builds with
         * an empty map.
         */
        private Map<Class<?>, Annotation> properties = null;

        Builder(String name) {
            this.name = name;
        }

        /**
         * The map is copied, so calling addProperty after build does not change descriptors that
         * were already built.
         */
        public FieldDescriptor build() {
            return new FieldDescriptor(name,
                    properties == null ? Collections.emptyMap()
                            : Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        public Builder addProperty(Annotation property) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // A second annotation of the same type replaces the first.
            properties.put(property.annotationType(), property);
            return this;
        }
    }
}
