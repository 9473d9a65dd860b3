// Stand-in for CameraX's SurfaceOutput: an output surface of a processor, handed out with the listener told when it must be given back.
package app.tasks;

import android.view.Surface;
import java.util.concurrent.Executor;

public final class SurfaceOutput {
   public final Surface surface;
   public Executor executor;
   public SurfaceCallback closeListener;

   public SurfaceOutput(Surface surface) {
      this.surface = surface;
   }

   public final Object getSurface(Executor executor, SurfaceCallback listener) {
      this.executor = executor;
      this.closeListener = listener;
      return this.surface;
   }
}
