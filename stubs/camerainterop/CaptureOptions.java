// Stand-in for CameraX's Camera2ImplConfig.createCaptureRequestOption (androidx.camera.camera2.impl): the option for a capture-request key.
package camerainterop;

import android.hardware.camera2.CaptureRequest;

import cameraconfig.CaptureOption;

public final class CaptureOptions {
   private CaptureOptions() {
   }

   public static CaptureOption createCaptureRequestOption(CaptureRequest.Key<?> key) {
      return new CaptureOption("camera2.captureRequest.option." + key.getName(), key);
   }
}
