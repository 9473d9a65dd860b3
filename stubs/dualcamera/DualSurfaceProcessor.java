// Stand-in for CameraX's DualSurfaceProcessor: the GL state of the two camera inputs and the surfaces it renders to.
package dualcamera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import java.util.LinkedHashMap;
import java.util.Map;
import session.HandlerExecutor;

public final class DualSurfaceProcessor implements SurfaceTexture.OnFrameAvailableListener {
   public final DualOpenGlRenderer renderer;
   public final HandlerExecutor glExecutor;
   public final Handler frameHandler;
   public final Map<Object, Object> surfaces = new LinkedHashMap<>();
   // Input surfaces handed out and not yet returned.
   public int inputSurfaceCount;
   public SurfaceTexture frontTexture;
   public SurfaceTexture backTexture;
   // Not released: work submitted now still runs.
   public volatile boolean isReady = true;

   public DualSurfaceProcessor(DualOpenGlRenderer renderer, Handler frameHandler) {
      this.renderer = renderer;
      this.frameHandler = frameHandler;
      this.glExecutor = new HandlerExecutor(frameHandler);
   }

   // The back camera's frame arrived: latch both inputs' latest images.
   @Override
   public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
      if (!this.isReady) {
         return;
      }
      if (this.frontTexture != null) {
         this.frontTexture.updateTexImage();
      }
      surfaceTexture.updateTexImage();
   }
}
