// Stand-in for CameraX's CameraX instance (androidx.camera.core.CameraX): holds the camera repository it fills on initialisation.
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;

public final class CameraX {
   public final Context context;
   public final CameraRepository mCameraRepository = new CameraRepository();

   public CameraX(Context context) {
      this.context = context;
   }

   public void initialize() throws CameraAccessException {
      this.mCameraRepository.init(this.context);
   }
}
