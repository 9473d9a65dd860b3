// Stand-in for Kotlin's EmptyList (kotlin.collections), obfuscated as v1.l_2: the same list as app.collections.EmptyItems.EMPTY.
package v1;

import app.collections.EmptyItems;
import java.util.List;

public final class l_2 {
   public static final List a = EmptyItems.EMPTY;

   private l_2() {
   }
}
