// Stand-in for CameraX's DualOpenGlRenderer: its init flag, GL thread, the two input texture names and the current output surface.
package dualcamera;

import android.view.Surface;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DualOpenGlRenderer {
   public final AtomicBoolean initialized = new AtomicBoolean(false);
   public Thread glThread;
   public int frontTextureId = -1;
   public int backTextureId = -1;
   public Surface surface;

   public final void setSurface(Surface surface) {
      this.surface = surface;
   }
}
