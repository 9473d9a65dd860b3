// Stand-in for an ML Kit internal converter (obfuscated as k1.b): turns a recognised text element (S0.f8) into its public form (o1.a_2).
package k1;

import S0.T7;
import S0.f8;

public final class b implements T7 {
   public b(int kind) {
   }

   // Elements that are not recognised text elements are handed on unchanged.
   @Override
   public Object f(Object input) {
      if (input instanceof f8) {
         f8 item = (f8) input;
         return new o1.a_2(item.a, item.b, item.c, item.d);
      }
      return input;
   }
}
