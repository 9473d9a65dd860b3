// Stand-in for CameraX's ProcessCameraProvider init resolver (the CallbackToFutureAdapter.Resolver that initialises CameraX).
package core;

import androidx.camera.lifecycle.ProcessCameraProvider;

import camera.CameraX;

import concurrent.CameraProviderFuture;

public final class InitResolver {
   public final int kind;
   public final ProcessCameraProvider provider;
   public final CameraX cameraX;

   public InitResolver(int kind, ProcessCameraProvider provider, CameraX cameraX) {
      this.kind = kind;
      this.provider = provider;
      this.cameraX = cameraX;
   }

   /**
    * Initialises CameraX and completes with it. On failure the provider forgets its cached future,
    * so the next caller initialises again (as CameraX does).
    */
   public Object attachCompleter(CameraProviderFuture completer) {
      try {
         this.cameraX.initialize();
         completer.set(this.cameraX);
      } catch (Exception e) {
         synchronized (this.provider.a) {
            this.provider.b_2 = null;
         }
         completer.setException(e);
      }
      return "ProcessCameraProvider-initializeCameraX";
   }
}
