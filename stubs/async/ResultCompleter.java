// Stand-in for CallbackToFutureAdapter.Completer (androidx.concurrent): completes the future it belongs to.
package async;

import concurrent.CameraProviderFuture;

public final class ResultCompleter {
   public final CameraProviderFuture future = new CameraProviderFuture();

   // set(value)
   public final void onResult(Object value) {
      this.future.set(value);
   }

   // setException(error)
   public final void onFailure(Throwable error) {
      this.future.setException(error);
   }
}
