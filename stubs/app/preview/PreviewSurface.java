// Stand-in for CameraX's PreviewViewImplementation.waitForNextFrame(): a future for the next frame drawn.
package app.preview;

import app.request.RequestRecord;

public class PreviewSurface {

   public final RequestRecord awaitFrame() {
      return new RequestRecord();
   }
}
