// Stand-in for CameraX's use-case builder (kind 5 = Preview.Builder, androidx.camera.core): collects options and builds the Preview.
package camerasetup;

import camera.Preview;

import cameraconfig.MutableOptionsBundle;

public final class CameraConfigBuilder {
   public final MutableOptionsBundle mutableConfig = new MutableOptionsBundle();

   public CameraConfigBuilder(int kind) {
   }

   public Preview build() {
      return new Preview(this.mutableConfig.copy());
   }
}
