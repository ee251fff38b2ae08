/*
 * Pairs a field name with a read-only map from annotation type to annotation instance. The Builder
 * creates its map only on the first addProperty call, and build copies it into an unmodifiable
 * map, so later builder calls never change descriptors already built. Descriptors made by of carry
 * no annotations. equals and hashCode use both the name and the annotations.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    public static Builder builder(String name) {
        return new Builder(name);
    }


    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }


    private final String name;


    private final Map<Class<?>, Object> properties;



    public static final class Builder {

        private final String name;


        private Map<Class<?>, Object> properties = null;


        Builder(String name) {
            this.name = name;
        }


        public FieldDescriptor build() {
            return new FieldDescriptor(
                    name,
                    (properties == null)
                            ? Collections.<Class<?>, Object>emptyMap()
                            : Collections.unmodifiableMap(new HashMap<Class<?>, Object>(properties)));
        }


        public <T extends Annotation> Builder addProperty(T annotation) {
            if (properties == null) properties = new HashMap<>();
            // The map is keyed by annotation type, so a second annotation of the same type
            // replaces the first.
            properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }


    public String getName() {
        return name;
    }


    @SuppressWarnings("unchecked")
    public <T extends Annotation> T getProperty(Class<T> annotationClass) {
        // Returns null when no annotation of that type was added.
        return (T) properties.get(annotationClass);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldDescriptor)) return false;
        FieldDescriptor other = (FieldDescriptor) o;
        // Annotations compare by their member values, so separately built descriptors with the
        // same name and annotation values are equal.
        return name.equals(other.name) && properties.equals(other.properties);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + properties.hashCode();
    }

    @Override
    public String toString() {
        return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
    }

    /** Create a new {@code FieldDescriptor}. */
    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }
}
