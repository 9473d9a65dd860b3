// Stand-in for CameraX's DefaultSurfaceProcessor: its GL executor, renderer, output surfaces and the input surfaces handed out.
package app.tasks;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import java.util.LinkedHashMap;
import java.util.Map;
import session.SessionConfig;

public final class PreviewHolder implements SurfaceTexture.OnFrameAvailableListener {
   public final SessionConfig config;
   public final SurfaceRenderer texture;
   public final Handler frameHandler;
   // output (SurfaceProvider) -> its Surface
   public final Map<Object, Object> surfaces = new LinkedHashMap<>();
   // input surfaces handed out and not yet returned
   public int frameCount;

   public PreviewHolder(SurfaceRenderer texture, Handler frameHandler) {
      this.texture = texture;
      this.frameHandler = frameHandler;
      this.config = new SessionConfig(frameHandler);
   }

   // A camera frame arrived: latch it into the input texture.
   @Override
   public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
      surfaceTexture.updateTexImage();
   }
}
