// Stand-in for CameraX's ProcessCameraProvider init resolver (the CallbackToFutureAdapter.Resolver that initialises CameraX).
package core;

import androidx.camera.lifecycle.ProcessCameraProvider;

import camera.CameraX;

import async.ResultCompleter;

import concurrent.FutureHelper;

public final class InitResolver implements FutureHelper.Resolver {
   public final ProcessCameraProvider provider;
   public final CameraX cameraX;

   public InitResolver(int kind, ProcessCameraProvider provider, CameraX cameraX) {
      this.provider = provider;
      this.cameraX = cameraX;
   }

   /**
    * Initialises CameraX and completes with it. On failure the provider forgets its cached future,
    * so the next caller initialises again (as CameraX does).
    */
   @Override
   public Object attachCompleter(ResultCompleter completer) {
      try {
         this.cameraX.initialize();
         completer.onResult(this.cameraX);
      } catch (Exception e) {
         synchronized (this.provider.a) {
            this.provider.b_2 = null;
         }
         completer.onFailure(e);
      }
      return "ProcessCameraProvider-initializeCameraX";
   }
}
