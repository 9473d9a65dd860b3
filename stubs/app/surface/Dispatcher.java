// Stand-in for CameraX's Preview.SurfaceProvider (androidx.camera.core): answers a surface request.
package app.surface;

public interface Dispatcher {
   void onSurfaceRequested(SurfaceRequest request);
}
