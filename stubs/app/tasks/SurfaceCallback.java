// Stand-in for CameraX's surface-release lambdas: kind 0/1 drop a processor's output surface, kind 2 releases a Surface and then its SurfaceTexture.
package app.tasks;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import capture.ReleaseListener;
import dualcamera.DualSurfaceProcessor;

public final class SurfaceCallback implements ReleaseListener {
   public final int kind;
   public final Object target;
   public final Object argument;

   public SurfaceCallback(int kind, Object target, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void onReleased(Object result) {
      switch (this.kind) {
         case 0: {
            DefaultSurfaceProcessor holder = (DefaultSurfaceProcessor) this.target;
            // This stub drops the output surface without closing its SurfaceOutput first, unlike
            // CameraX's DefaultSurfaceProcessor listener, which closes it before removing the
            // surface.
            Object removed = holder.surfaces.remove(this.argument);
            if (removed != null) {
               holder.renderer.removeOutputSurface((Surface) removed);
            }
            return;
         }
         case 1: {
            DualSurfaceProcessor client = (DualSurfaceProcessor) this.target;
            Object removed = client.surfaces.remove(this.argument);
            if (removed != null && removed == client.renderer.surface) {
               client.renderer.setSurface(null);
            }
            return;
         }
         default:
            ((Surface) this.target).release();
            ((SurfaceTexture) this.argument).release();
      }
   }
}
