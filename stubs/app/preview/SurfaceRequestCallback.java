// Stand-in for CameraX's SurfaceViewImplementation.SurfaceRequestCallback: gives the SurfaceView's surface to the pending request once its size matches.
package app.preview;

import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import app.tasks.Releasable;
import capture.SurfaceRequest;

public final class SurfaceRequestCallback implements SurfaceHolder.Callback {
   public final SurfaceViewHolder holder;
   public SurfaceRequest listener;
   public Releasable releasable;
   public Size renderSize;
   // The surface was given to the request.
   public boolean isReady;
   // A request arrived while the surface was being torn down.
   public boolean isClosing;
   private Size currentSize;

   public SurfaceRequestCallback(SurfaceViewHolder holder) {
      this.holder = holder;
   }

   // Drops the previous request: one still waiting is told no surface will come.
   public final void reset() {
      if (this.listener != null && !this.isReady) {
         this.listener.release();
      }
      this.listener = null;
      this.releasable = null;
      this.renderSize = null;
   }

   public final boolean tryAttachSurface() {
      SurfaceRequest request = this.listener;
      if (this.isReady || request == null || this.renderSize == null || !this.renderSize.equals(this.currentSize)) {
         return false;
      }
      Surface surface = this.holder.surfaceView.getHolder().getSurface();
      Releasable notInUse = this.releasable;
      request.attach(surface, null, result -> {
         if (notInUse != null) {
            notInUse.release();
         }
      });
      this.isReady = true;
      return true;
   }

   @Override
   public final void surfaceCreated(SurfaceHolder surfaceHolder) {
   }

   @Override
   public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
      this.currentSize = new Size(width, height);
      tryAttachSurface();
   }

   @Override
   public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      if (this.isReady) {
         this.isClosing = true;
      } else if (this.listener != null) {
         this.listener.release();
      }
      this.isReady = false;
      this.currentSize = null;
   }
}
