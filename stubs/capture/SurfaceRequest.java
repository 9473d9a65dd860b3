// Stand-in for CameraX's SurfaceRequest: a request for a surface of a given size; the provided surface and its release listener.
package capture;

import android.util.Size;
import android.view.Surface;
import app.tasks.ConfigCallback;
import java.util.concurrent.Executor;

public final class SurfaceRequest {
   public final Size size;
   // For the dual-camera processor: the request of the secondary camera.
   public final boolean secondary;
   public Surface surface;
   public Executor executor;
   public ReleaseListener callback;
   public ConfigCallback transformListener;
   private boolean released;

   public SurfaceRequest(Size size, boolean secondary) {
      this.size = size;
      this.secondary = secondary;
   }

   // setTransformationInfoListener(executor, listener)
   public final void configure(Executor executor, ConfigCallback listener) {
      this.executor = executor;
      this.transformListener = listener;
   }

   // provideSurface(surface, executor, resultListener); a request that will not be served returns the surface at once.
   public final void attach(Surface surface, Executor executor, ReleaseListener callback) {
      this.callback = callback;
      this.executor = executor;
      if (this.released) {
         if (executor != null) {
            executor.execute(() -> callback.onReleased(surface));
         } else {
            callback.onReleased(surface);
         }
         return;
      }
      this.surface = surface;
   }

   // willNotProvideSurface()
   public final void release() {
      this.released = true;
      this.surface = null;
   }
}
