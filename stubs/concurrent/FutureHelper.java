// Stand-in for CameraX's CallbackToFutureAdapter.getFuture (androidx.concurrent): a new future handed to a resolver that completes it through its completer.
package concurrent;

import async.ResultCompleter;

public final class FutureHelper {
   private FutureHelper() {
   }

   // CallbackToFutureAdapter.Resolver: completes the future through the completer it is given.
   public interface Resolver {
      Object attachCompleter(ResultCompleter completer);
   }

   public static CameraProviderFuture create(Resolver resolver) {
      ResultCompleter completer = new ResultCompleter();
      try {
         resolver.attachCompleter(completer);
      } catch (Exception e) {
         completer.onFailure(e);
      }
      return completer.future;
   }
}
