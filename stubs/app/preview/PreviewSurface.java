// Stand-in for CameraX's PreviewViewImplementation.waitForNextFrame(): a future completed by the next frame drawn.
package app.preview;

import app.request.RequestRecord;
import java.util.ArrayList;
import java.util.List;

public class PreviewSurface {
   private final List<RequestRecord> waiting = new ArrayList<>();

   public final RequestRecord awaitFrame() {
      RequestRecord next = new RequestRecord();
      synchronized (this.waiting) {
         this.waiting.add(next);
      }
      return next;
   }

   // A frame was drawn: every wait so far is over.
   public final void onFrameDrawn() {
      List<RequestRecord> done;
      synchronized (this.waiting) {
         done = new ArrayList<>(this.waiting);
         this.waiting.clear();
      }
      for (RequestRecord record : done) {
         record.complete(null);
      }
   }
}
