// Stand-in for CameraX's CameraInternal/CameraInfo (androidx.camera.core.impl): one camera the device reports, by id and lens facing.
package camera;

public final class CameraInfo {
   public final String cameraId;
   public final int lensFacing;

   public CameraInfo(String cameraId, int lensFacing) {
      this.cameraId = cameraId;
      this.lensFacing = lensFacing;
   }
}
