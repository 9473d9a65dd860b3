// Stand-in for CameraX's SurfaceRequest.TransformationInfoListener lambdas of the surface processors (kind 0: DefaultSurfaceProcessor).
package app.tasks;

import capture.SurfaceRequest;

public final class ConfigCallback {
   public final int kind;
   public final Object processor;
   public final SurfaceRequest request;

   public ConfigCallback(int kind, Object processor, SurfaceRequest request) {
      this.kind = kind;
      this.processor = processor;
      this.request = request;
   }
}
