// Stand-in for CameraX's CameraSelector (androidx.camera.core): picks the first camera with the wanted lens facing.
package camera;

import android.hardware.camera2.CameraMetadata;

import java.util.Collection;

public final class CameraSelector {
   public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(CameraMetadata.LENS_FACING_FRONT);

   public final int lensFacing;

   public CameraSelector(int lensFacing) {
      this.lensFacing = lensFacing;
   }

   /** The first camera facing this way; none throws IllegalArgumentException, as in CameraX. */
   public CameraInfo select(Collection<?> cameras) {
      for (Object camera : cameras) {
         if (camera instanceof CameraInfo && ((CameraInfo) camera).lensFacing == this.lensFacing) {
            return (CameraInfo) camera;
         }
      }
      throw new IllegalArgumentException("No available camera can be found");
   }
}
