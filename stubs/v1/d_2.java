// Stand-in for Kotlin's CollectionsKt (kotlin.collections), obfuscated as v1.d_2: take and toList.
package v1;

import app.collect.ListHelper;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class d_2 {

   private d_2() {
   }

   // take(n)
   public static List b(int n, Iterable source) {
      return ListHelper.take(n, source);
   }

   // toList()
   public static List c(Iterable source) {
      return CollectionsKt.toList(source);
   }
}
