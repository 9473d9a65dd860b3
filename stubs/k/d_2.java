// Stand-in for CameraX's CamcorderProfileHelper (obfuscated as k.d_2): c = hasProfile, e = get.
package k;

import android.media.CamcorderProfile;

public interface d_2 {
   boolean c(int cameraId, int quality);

   CamcorderProfile e(int cameraId, int quality);
}
