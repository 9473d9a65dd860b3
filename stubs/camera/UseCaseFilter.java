// Stand-in for CameraX's Camera2CameraControlImpl.CaptureResultListener: says whether a capture result is the one it waits for.
package camera;

import android.hardware.camera2.TotalCaptureResult;

public interface UseCaseFilter {

   boolean matches(TotalCaptureResult result);
}
