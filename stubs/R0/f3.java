// Stand-in for Kotlin's listOf(element) (kotlin.collections.CollectionsKt), obfuscated as R0.f3.
package R0;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class f3 {

   private f3() {
   }

   public static List a(Object element) {
      return CollectionsKt.listOf(element);
   }
}
