// Stand-in for CameraX's CallbackToFutureAdapter.getFuture: a new future handed to a resolver that completes it.
package concurrent;

import core.InitResolver;

public final class FutureHelper {
   private FutureHelper() {
   }

   public static CameraProviderFuture create(InitResolver resolver) {
      CameraProviderFuture future = new CameraProviderFuture();
      try {
         resolver.attachCompleter(future);
      } catch (Exception e) {
         future.setException(e);
      }
      return future;
   }
}
