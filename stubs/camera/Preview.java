// Stand-in for CameraX's Preview use case (androidx.camera.core): when bound to a camera it asks its surface provider for a Surface, and gives it back when unbound.
package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import app.surface.Dispatcher;
import app.surface.SurfaceRequest;

import cameraconfig.MutableOptionsBundle;

public final class Preview {
   public final MutableOptionsBundle config;
   private Dispatcher surfaceProvider;
   private CameraInfo camera;
   private SurfaceRequest request;

   public Preview(MutableOptionsBundle config) {
      this.config = config;
   }

   public void setSurfaceProvider(Dispatcher provider) {
      this.surfaceProvider = provider;
      this.sendRequest();
   }

   /** Bound to a camera: a request sized for that camera goes to the surface provider. */
   public void attach(CameraInfo camera, Context context) {
      synchronized (this) {
         this.detach();
         this.camera = camera;
         this.request = new SurfaceRequest(previewSize(context, camera.cameraId));
      }
      this.sendRequest();
   }

   public void detach() {
      SurfaceRequest old;
      synchronized (this) {
         old = this.request;
         this.request = null;
         this.camera = null;
      }
      if (old != null) old.release();
   }

   private void sendRequest() {
      Dispatcher provider;
      SurfaceRequest request;
      synchronized (this) {
         provider = this.surfaceProvider;
         request = this.request;
      }
      if (provider != null && request != null) provider.onSurfaceRequested(request);
   }

   /** The largest SurfaceTexture output up to 1920x1080 the camera lists; 640x480 when it lists none. */
   private static Size previewSize(Context context, String cameraId) {
      Size best = null;
      try {
         CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
         StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
         Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
         if (sizes != null) {
            for (Size size : sizes) {
               long area = (long) size.getWidth() * size.getHeight();
               if (area <= 1920L * 1080L && (best == null || area > (long) best.getWidth() * best.getHeight())) best = size;
            }
         }
      } catch (Exception ignored) {
      }
      return best != null ? best : new Size(640, 480);
   }
}
