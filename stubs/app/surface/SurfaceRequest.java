// Stand-in for CameraX's SurfaceRequest (androidx.camera.core): a camera's request for a Surface of a given size; the provider's callback gets the result code when the camera is done with it.
package app.surface;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class SurfaceRequest {
   /** Result codes handed to the provider's callback (CameraX's SurfaceRequest.Result codes). */
   public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
   public static final int RESULT_REQUEST_CANCELLED = 1;
   public static final int RESULT_SURFACE_ALREADY_PROVIDED = 3;

   public final Size resolution;
   private Surface surface;
   private Executor executor;
   private Consumer<Object> callback;
   private boolean cancelled;

   public SurfaceRequest(Size resolution) {
      this.resolution = resolution;
   }

   public void provideSurface(Surface surface, Executor executor, Consumer<Object> callback) {
      int refusal;
      synchronized (this) {
         if (this.surface == null && !this.cancelled) {
            this.surface = surface;
            this.executor = executor;
            this.callback = callback;
            return;
         }
         refusal = this.cancelled ? RESULT_REQUEST_CANCELLED : RESULT_SURFACE_ALREADY_PROVIDED;
      }
      executor.execute(() -> callback.accept(refusal));
   }

   /** The camera is done: a provided surface is handed back, an unanswered request is cancelled. */
   public void release() {
      Executor executor;
      Consumer<Object> callback;
      synchronized (this) {
         if (this.cancelled) return;
         this.cancelled = true;
         executor = this.executor;
         callback = this.callback;
         this.surface = null;
      }
      if (callback != null) executor.execute(() -> callback.accept(RESULT_SURFACE_USED_SUCCESSFULLY));
   }
}
