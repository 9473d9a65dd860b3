// Stand-in for CameraX's Function wrapper used by ProcessCameraProvider.getInstance (hands the value to the wrapped function).
package core;

import androidx.camera.lifecycle.c_2;

public final class FunctionAdapter {
   public final c_2 function;

   public FunctionAdapter(int kind, c_2 function) {
      this.function = function;
   }

   public Object apply(Object value) {
      return this.function.apply(value);
   }
}
