// Stand-in for CameraX's Preview use case internals: the surface processor its surface requests go to.
package app.preview;

import capture.Dispatcher;

public final class CameraPreview {
   public final Dispatcher dispatcher;

   public CameraPreview(Dispatcher dispatcher) {
      this.dispatcher = dispatcher;
   }
}
