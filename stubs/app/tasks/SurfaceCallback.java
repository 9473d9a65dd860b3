// Stand-in for CameraX's surface-release lambdas: kind 0/1 drop a processor's output surface, kind 2 releases a Surface and then its SurfaceTexture.
package app.tasks;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import capture.ReleaseListener;
import dualcamera.BackupApiClient;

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
            PreviewHolder holder = (PreviewHolder) this.target;
            Object removed = holder.surfaces.remove(this.argument);
            if (removed != null) {
               holder.texture.removeOutputSurface((Surface) removed);
            }
            return;
         }
         case 1: {
            BackupApiClient client = (BackupApiClient) this.target;
            Object removed = client.surfaces.remove(this.argument);
            if (removed != null && removed == client.cameraConfig.surface) {
               client.cameraConfig.setSurface(null);
            }
            return;
         }
         default:
            ((Surface) this.target).release();
            ((SurfaceTexture) this.argument).release();
      }
   }
}
