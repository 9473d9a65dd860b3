// Stand-in for CameraX's Camera2CameraControlImpl: its capture-listener registry, its capture-result listener and the frame number of the current session update.
package camera;

import app.preview.ExecutorRegistry;

public final class CameraSession {
   public final ExecutorRegistry registry = new ExecutorRegistry();
   public final CameraCaptureHolder captureHolder = new CameraCaptureHolder();
   public volatile long updateFrame;

   // getCurrentSessionUpdateId(): results from this frame on carry the current session config.
   public final long startedAt() {
      return this.updateFrame;
   }
}
