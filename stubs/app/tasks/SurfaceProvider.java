// Stand-in for CameraX's SurfaceOutput: an output surface of a processor, handed out with the listener told when it must be given back.
package app.tasks;

import android.view.Surface;
import java.util.concurrent.Executor;

public final class SurfaceProvider {
   public final Surface surface;
   public Executor executor;
   public SurfaceCallback closeListener;

   public SurfaceProvider(Surface surface) {
      this.surface = surface;
   }

   // getSurface(executor, listener)
   public final Object createSurface(Executor executor, SurfaceCallback listener) {
      this.executor = executor;
      this.closeListener = listener;
      return this.surface;
   }
}
