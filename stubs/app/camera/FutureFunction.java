// Stand-in for CameraX's Futures.transform AsyncFunction adapter: applies a plain function and returns an immediate future.
package app.camera;

import concurrent.CameraProviderFuture;

import core.FunctionAdapter;

public final class FutureFunction {
   public final FunctionAdapter function;

   public FutureFunction(int kind, FunctionAdapter function) {
      this.function = function;
   }

   public CameraProviderFuture apply(Object value) {
      CameraProviderFuture future = new CameraProviderFuture();
      try {
         future.set(this.function.apply(value));
      } catch (Exception e) {
         future.setException(e);
      }
      return future;
   }
}
