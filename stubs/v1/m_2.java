// Stand-in for Kotlin's EmptySet (kotlin.collections), obfuscated as v1.m_2: the read-only empty set.
package v1;

import java.util.Set;
import kotlin.collections.SetsKt;

public final class m_2 {
   public static final Set a = SetsKt.emptySet();

   private m_2() {
   }
}
