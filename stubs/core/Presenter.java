// Stand-in for a CameraX callback that is handed one request to carry out.
package core;

public interface Presenter {

   void present(Request request);
}
