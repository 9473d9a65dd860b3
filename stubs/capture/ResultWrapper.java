// Stand-in for CameraX's SurfaceProcessorNode.Out entry: wraps an output surface for the consumer that receives it.
package capture;

import app.tasks.SurfaceOutput;

public final class ResultWrapper {
   public final SurfaceOutput output;

   public ResultWrapper(SurfaceOutput output) {
      this.output = output;
   }
}
