// Stand-in for CameraX's Threads.checkMainThread(): throws when not called on the main thread.
package app.core;

import android.os.Looper;

public final class ThreadChecks {

   private ThreadChecks() {
   }

   public static void checkMainThread() {
      if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
         throw new IllegalStateException("Not in application's main thread");
      }
   }
}
