// Stand-in for CameraX's DefaultSurfaceProcessor: its GL executor, renderer, output surfaces and the input surfaces handed out.
package app.tasks;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import java.util.LinkedHashMap;
import java.util.Map;
import session.HandlerExecutor;

public final class DefaultSurfaceProcessor implements SurfaceTexture.OnFrameAvailableListener {
   public final HandlerExecutor glExecutor;
   public final OpenGlRenderer renderer;
   public final Handler frameHandler;
   // output (SurfaceOutput) -> its Surface
   public final Map<Object, Object> surfaces = new LinkedHashMap<>();
   // input surfaces handed out and not yet returned
   public int inputSurfaceCount;

   public DefaultSurfaceProcessor(OpenGlRenderer renderer, Handler frameHandler) {
      this.renderer = renderer;
      this.frameHandler = frameHandler;
      this.glExecutor = new HandlerExecutor(frameHandler);
   }

   // A camera frame arrived: latch it into the input texture.
   @Override
   public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
      surfaceTexture.updateTexImage();
   }
}
