// Stand-in for CameraX DefaultSurfaceProcessor's input-surface result listener: frees the input texture and surface once the camera returns them.
package app.tasks;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import capture.ReleaseListener;
import capture.SurfaceRequest;

public final class FrameCallback implements ReleaseListener {
   public final DefaultSurfaceProcessor holder;
   public final SurfaceRequest request;
   public final SurfaceTexture texture;
   public final Surface surface;

   public FrameCallback(DefaultSurfaceProcessor holder, SurfaceRequest request, SurfaceTexture texture, Surface surface) {
      this.holder = holder;
      this.request = request;
      this.texture = texture;
      this.surface = surface;
   }

   @Override
   public final void onReleased(Object result) {
      this.texture.setOnFrameAvailableListener(null);
      this.texture.release();
      this.surface.release();
      this.holder.inputSurfaceCount--;
   }
}
