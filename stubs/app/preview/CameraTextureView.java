// Stand-in for CameraX's TextureViewImplementation: the pending surface request, its SurfaceTexture and the not-in-use listener.
package app.preview;

import android.graphics.SurfaceTexture;
import app.tasks.Releasable;
import capture.SurfaceListener;

public final class CameraTextureView {
   public SurfaceListener listener;
   public SurfaceTexture surface;
   public Releasable releasable;
}
