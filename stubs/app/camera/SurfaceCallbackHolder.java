// Stand-in for CameraX's camera2 session state-callback forwarder: the CameraCaptureSession.StateCallback it forwards to.
package app.camera;

import android.hardware.camera2.CameraCaptureSession;

public final class SurfaceCallbackHolder {
   public final CameraCaptureSession.StateCallback callback;

   public SurfaceCallbackHolder(CameraCaptureSession.StateCallback callback) {
      this.callback = callback;
   }
}
