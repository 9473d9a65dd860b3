// Stand-in for Kotlin's closeFinally (kotlin.io.CloseableKt): closes after a `use` block, adding a close failure to the block's error.
package app.io;

import java.io.Closeable;
import kotlin.io.CloseableKt;

public final class CloseHelper {

   private CloseHelper() {
   }

   /**
    * A null resource is skipped; with no cause the resource is closed and a close failure is thrown (unchecked, as
    * in Kotlin); with a cause, a close failure is added to the cause as suppressed.
    */
   public static void closeFinally(Closeable resource, Throwable cause) {
      CloseableKt.closeFinally(resource, cause);
   }
}
