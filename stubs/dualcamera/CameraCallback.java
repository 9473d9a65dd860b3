// Stand-in for CameraX DualSurfaceProcessor's input-surface result listener: frees the input texture and surface once the camera returns them.
package dualcamera;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import capture.ReleaseListener;

public final class CameraCallback implements ReleaseListener {
   public final DualSurfaceProcessor client;
   public final SurfaceTexture texture;
   public final Surface surface;

   public CameraCallback(DualSurfaceProcessor client, SurfaceTexture texture, Surface surface) {
      this.client = client;
      this.texture = texture;
      this.surface = surface;
   }

   @Override
   public final void onReleased(Object result) {
      this.texture.setOnFrameAvailableListener(null);
      this.texture.release();
      this.surface.release();
      this.client.inputSurfaceCount--;
   }
}
