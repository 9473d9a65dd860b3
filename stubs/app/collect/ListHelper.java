// Stand-in for Kotlin's CollectionsKt.take (kotlin.collections): the first n elements as a list.
package app.collect;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class ListHelper {

   private ListHelper() {
   }

   public static List take(int n, Iterable source) {
      return CollectionsKt.take(source, n);
   }
}
