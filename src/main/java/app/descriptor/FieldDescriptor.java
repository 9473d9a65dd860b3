/*
 * Holds a name and a property map as a value, with equality and hashing over both, so equal pairs
 * work as map keys and set members. The static factories give either a builder for the name or a
 * descriptor with no properties.
 */
package app.descriptor;

import app.tasks.FieldBuilder;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    /**
     * Only wraps the name in a new FieldBuilder; no descriptor is created here.
     */
    public static FieldBuilder a(String str) {
        return new FieldBuilder(str);
    }

    /**
     * Uses Collections.emptyMap(), so the result has no properties and its map rejects changes.
     */
    public static FieldDescriptor b(String str) {
        return new FieldDescriptor(str, Collections.emptyMap());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        // name must be non-null, since it is dereferenced here and in hashCode.
        if (!this.name.equals(fieldDescriptor.name) || !this.properties.equals(fieldDescriptor.properties)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    @Override
    public final String toString() {
        // Only the map's values are printed, not its keys.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }

    /**
     * The map is stored by reference, so later changes to it alter the results of equals, hashCode
     * and toString.
     */
    public FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }
}
