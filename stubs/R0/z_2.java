// Stand-in for Guava-style Lists.transform (obfuscated as R0.z_2): a read-only view that converts each element when read.
package R0;

import S0.T7;
import java.util.AbstractList;
import java.util.List;

public final class z_2 {

   private z_2() {
   }

   public static List a(final List source, final T7 function) {
      return new AbstractList() {
         @Override
         public Object get(int index) {
            return function.f(source.get(index));
         }

         @Override
         public int size() {
            return source.size();
         }
      };
   }
}
