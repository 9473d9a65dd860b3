// Stand-in for CameraX's Futures (androidx.camera.core.impl.utils.futures): transformAsync and propagateTransform.
package futures;

import app.camera.FutureFunction;

import async.ResultCompleter;

import concurrent.CameraProviderFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class FutureUtils {
   private FutureUtils() {
   }

   /** The returned future completes with the future the function makes from the input's value. */
   public static CameraProviderFuture transform(CameraProviderFuture input, FutureFunction function, Executor executor) {
      CameraProviderFuture output = new CameraProviderFuture();
      input.addListener(() -> {
         try {
            CameraProviderFuture next = function.apply(getDone(input));
            next.addListener(() -> {
               try {
                  output.set(getDone(next));
               } catch (Throwable t) {
                  output.setException(t);
               }
            }, concurrent.ExecutorFactory.create());
         } catch (Throwable t) {
            output.setException(t);
         }
      }, executor);
      return output;
   }

   /**
    * Hands the input's outcome (value, or failure including cancellation) to the completer.
    * propagateCancel asks that cancelling the completer cancel the input; this completer cannot be
    * cancelled, so it has nothing to act on.
    */
   public static void addCallback(boolean propagateCancel, CameraProviderFuture input, ResultCompleter completer, Executor executor) {
      input.addListener(() -> {
         try {
            completer.onResult(getDone(input));
         } catch (Throwable t) {
            completer.onFailure(t);
         }
      }, executor);
   }

   private static Object getDone(CameraProviderFuture future) throws Throwable {
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }
}
