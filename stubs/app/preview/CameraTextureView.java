// Stand-in for CameraX's TextureViewImplementation: the pending surface request, its SurfaceTexture and the not-in-use listener.
package app.preview;

import android.graphics.SurfaceTexture;
import app.tasks.Releasable;
import capture.SurfaceRequest;

public final class CameraTextureView {
   public SurfaceRequest listener;
   public SurfaceTexture surface;
   public Releasable releasable;
}
