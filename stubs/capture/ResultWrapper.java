// Stand-in for CameraX's SurfaceProcessorNode.Out entry: wraps an output surface for the consumer that receives it.
package capture;

import app.tasks.SurfaceProvider;

public final class ResultWrapper {
   public final SurfaceProvider output;

   public ResultWrapper(SurfaceProvider output) {
      this.output = output;
   }
}
