// Stand-in for CameraX Camera2CameraControlImpl.waitForSessionUpdateId's resolver: completes once a capture result of the awaited frame number arrives.
package camera;

import async.ResultCompleter;

import concurrent.FutureHelper;

public final class SessionUpdateWaiter implements FutureHelper.Resolver {
   public final CameraSession session;
   public final long awaitedFrame;

   public SessionUpdateWaiter(CameraSession session, long awaitedFrame) {
      this.session = session;
      this.awaitedFrame = awaitedFrame;
   }

   // attachCompleter(completer): listen for results until one reaches the awaited frame.
   @Override
   public final Object attachCompleter(ResultCompleter completer) {
      this.session.captureHolder.filters.add(result -> {
         if (result.getFrameNumber() >= this.awaitedFrame) {
            completer.onResult(null);
            return true;
         }
         return false;
      });
      return "waitForSessionUpdateId:" + this.awaitedFrame;
   }
}
