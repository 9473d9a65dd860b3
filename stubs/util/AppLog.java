// Stand-in for CameraX's Logger (androidx.camera.core.Logger): tagged log lines, handed on to android.util.Log.
package util;

import android.util.Log;

public final class AppLog {

   private AppLog() {
   }

   // Debug line (Logger.d).
   public static void log(String tag, String message) {
      Log.d(tag, message);
   }

   // Warning line (Logger.w).
   public static void warn(String tag, String message) {
      Log.w(tag, message);
   }
}
