// Stand-in for CameraX's CameraRepository (androidx.camera.core.impl): the cameras found when CameraX initialised.
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class CameraRepository {
   private final ArrayList<CameraInfo> cameras = new ArrayList<>();

   /** Reads every camera id and its lens facing from CameraManager, replacing what was there. */
   public synchronized void init(Context context) throws CameraAccessException {
      CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      if (manager == null) throw new IllegalStateException("CameraManager indisponível");
      ArrayList<CameraInfo> found = new ArrayList<>();
      for (String id : manager.getCameraIdList()) {
         Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
         found.add(new CameraInfo(id, facing == null ? -1 : facing));
      }
      this.cameras.clear();
      this.cameras.addAll(found);
   }

   public synchronized Collection<CameraInfo> getCameras() {
      return Collections.unmodifiableList(new ArrayList<>(this.cameras));
   }
}
