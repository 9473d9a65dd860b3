// Stand-in for CameraX's PreviewView (androidx.camera.view): a FrameLayout whose surface provider backs camera requests with a SurfaceTexture-based Surface.
package app.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Rational;
import android.view.Surface;

import app.surface.Dispatcher;

import concurrent.ExecutorFactory;

public class PreviewView extends android.widget.FrameLayout {
   private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
   private PreviewScaleType scaleType = PreviewScaleType.FILL_CENTER;

   private final Dispatcher surfaceProvider = request -> {
      // The texture takes the camera's size; both are released when the camera hands the surface back.
      SurfaceTexture texture = new SurfaceTexture(0);
      texture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight());
      Surface surface = new Surface(texture);
      request.provideSurface(surface, ExecutorFactory.create(), result -> {
         surface.release();
         texture.release();
      });
      this.redrawPreview();
   };

   public PreviewView(Context context) {
      super(context);
   }

   public void setImplementationMode(ImplementationMode mode) {
      this.implementationMode = mode;
   }

   public void setScaleType(PreviewScaleType scaleType) {
      this.scaleType = scaleType;
      this.redrawPreview();
   }

   public Dispatcher getSurfaceProvider() {
      return this.surfaceProvider;
   }

   public void redrawPreview() {
      this.requestLayout();
      this.invalidate();
   }

   /** The view's aspect ratio, or null before it has a size (CameraX's ViewPort carries this ratio). */
   public Rational getViewPort() {
      if (this.getWidth() == 0 || this.getHeight() == 0) return null;
      return new Rational(this.getWidth(), this.getHeight());
   }
}
