// Stand-in for CameraX's OpenGlRenderer: its init flag, GL thread, input texture name and the output surfaces it draws to.
package app.tasks;

import android.view.Surface;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OpenGlRenderer {
   public final AtomicBoolean initialized = new AtomicBoolean(false);
   public Thread glThread;
   // the external texture the camera input is bound to
   public int textureName = -1;
   public final Set<Surface> outputs = new LinkedHashSet<>();

   // registerOutputSurface
   public final void addOutputSurface(Surface surface) {
      this.outputs.add(surface);
   }

   // unregisterOutputSurface
   public final void removeOutputSurface(Surface surface) {
      this.outputs.remove(surface);
   }
}
