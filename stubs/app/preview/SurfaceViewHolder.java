// Stand-in for CameraX's SurfaceViewImplementation (PreviewView): the SurfaceView and its surface-request state.
package app.preview;

import android.view.SurfaceView;

public final class SurfaceViewHolder {
   public final SurfaceView surfaceView;
   public final SurfaceRequestCallback state;

   public SurfaceViewHolder(SurfaceView surfaceView) {
      this.surfaceView = surfaceView;
      this.state = new SurfaceRequestCallback(this);
      surfaceView.getHolder().addCallback(this.state);
   }
}
