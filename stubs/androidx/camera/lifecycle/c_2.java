// Stand-in for CameraX's ProcessCameraProvider.getInstance lambda (androidx.camera.lifecycle.c): stores the initialised CameraX in the provider and returns the provider.
package androidx.camera.lifecycle;

import android.content.Context;

import camera.CameraX;

public final class c_2 {
   public c_2(int kind, Context context) {
   }

   public Object apply(Object cameraX) {
      ProcessCameraProvider provider = ProcessCameraProvider.g;
      provider.mCameraX = (CameraX) cameraX;
      return provider;
   }
}
