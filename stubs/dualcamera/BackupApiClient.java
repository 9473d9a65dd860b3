// Stand-in for CameraX's DualSurfaceProcessor: the GL state of the two camera inputs and the surfaces it renders to.
package dualcamera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import java.util.LinkedHashMap;
import java.util.Map;
import session.SessionConfig;

public final class BackupApiClient implements SurfaceTexture.OnFrameAvailableListener {
   public final CameraConfig cameraConfig;
   public final SessionConfig config;
   public final Handler frameHandler;
   public final Map<Object, Object> surfaces = new LinkedHashMap<>();
   // Input surfaces handed out and not yet returned.
   public int count;
   public SurfaceTexture frontTexture;
   public SurfaceTexture backTexture;
   // Not released: work submitted now still runs.
   public volatile boolean isReady = true;

   public BackupApiClient(CameraConfig cameraConfig, Handler frameHandler) {
      this.cameraConfig = cameraConfig;
      this.frameHandler = frameHandler;
      this.config = new SessionConfig(frameHandler);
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
