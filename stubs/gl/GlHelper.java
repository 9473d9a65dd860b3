// Stand-in for CameraX's GLUtils checks (androidx.camera.core.processing.util.GLUtils): renderer initialised or not, and calls on the GL thread.
package gl;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GlHelper {

   private GlHelper() {
   }

   // checkInitializedOrThrow(initialized, shouldInitialized)
   public static void bind(Object initialized, boolean shouldBeInitialized) {
      boolean now = ((AtomicBoolean) initialized).get();
      if (now != shouldBeInitialized) {
         throw new IllegalStateException(shouldBeInitialized ? "OpenGlRenderer is not initialized" : "OpenGlRenderer is already initialized");
      }
   }

   // checkGlThreadOrThrow(glThread)
   public static void checkError(Object glThread) {
      if (glThread != Thread.currentThread()) {
         throw new IllegalStateException("Method call must be called on the GL thread.");
      }
   }
}
