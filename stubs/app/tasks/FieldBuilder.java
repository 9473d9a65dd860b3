// Stand-in for Firebase encoders' FieldDescriptor.Builder: collects a field's properties keyed by their type.
package app.tasks;

import app.descriptor.FieldDescriptor;
import java.util.Collections;
import java.util.HashMap;

public final class FieldBuilder {
   private final String name;
   private HashMap properties;

   public FieldBuilder(String name) {
      this.name = name;
   }

   public final FieldBuilder withProperty(Object property) {
      if (this.properties == null) {
         this.properties = new HashMap();
      }
      // This stub keys each property by getClass(), unlike Firebase encoders, which key it by the
      // annotation's annotationType().
      this.properties.put(property.getClass(), property);
      return this;
   }

   public final FieldDescriptor build() {
      return new FieldDescriptor(this.name, this.properties == null ? Collections.emptyMap()
            : Collections.unmodifiableMap(new HashMap(this.properties)));
   }
}
