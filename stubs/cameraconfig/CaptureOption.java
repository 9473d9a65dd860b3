// Stand-in for CameraX's Config.Option (androidx.camera.core.impl): a named option key with the value's token.
package cameraconfig;

public final class CaptureOption {
   public final String id;
   public final Object token;

   public CaptureOption(String id, Object token) {
      this.id = id;
      this.token = token;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof CaptureOption && ((CaptureOption) other).id.equals(this.id);
   }

   @Override
   public int hashCode() {
      return this.id.hashCode();
   }
}
