// Stand-in for Kotlin's EmptyList (kotlin.collections): the one shared read-only empty list.
package app.collections;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class EmptyItems {
   public static final List EMPTY = CollectionsKt.emptyList();

   private EmptyItems() {
   }
}
