// Stand-in for CameraX's PreviewStreamStateObserver: the PreviewView implementation and the preview stream state it reports.
package app.common;

import app.preview.StreamState;

public final class StreamController {
   public final Object implementation;
   private StreamState state = StreamState.IDLE;

   public StreamController(Object implementation) {
      this.implementation = implementation;
   }

   // updatePreviewStreamState(state): a repeated state is not reported again.
   public final synchronized boolean updateState(StreamState newState) {
      if (this.state == newState) {
         return false;
      }
      this.state = newState;
      return true;
   }
}
