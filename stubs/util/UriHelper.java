// Stand-in for Kotlin's listOf(element) (kotlin.collections.CollectionsKt) for a single Uri.
package util;

import android.net.Uri;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class UriHelper {

   private UriHelper() {
   }

   public static List<Uri> listOf(Uri uri) {
      return CollectionsKt.listOf(uri);
   }
}
