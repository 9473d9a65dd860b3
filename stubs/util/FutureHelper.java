// Stand-in for CallbackToFutureAdapter.getFuture (androidx.concurrent): a future that the resolver completes through its completer.
package util;

import async.ResultCompleter;
import camera.TimeoutTask;
import concurrent.CameraProviderFuture;

public final class FutureHelper {

   private FutureHelper() {
   }

   public static CameraProviderFuture wrap(TimeoutTask resolver) {
      ResultCompleter completer = new ResultCompleter();
      try {
         resolver.attachCompleter(completer);
      } catch (Exception e) {
         completer.onFailure(e);
      }
      return completer.future;
   }
}
