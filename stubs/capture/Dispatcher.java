// Stand-in for CameraX's SurfaceProcessor.onInputSurface: receives a surface request.
package capture;

public interface Dispatcher {

   void dispatch(SurfaceRequest request);
}
