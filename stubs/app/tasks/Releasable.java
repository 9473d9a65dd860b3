// Stand-in for CameraX's PreviewViewImplementation.OnSurfaceNotInUseListener: told when a surface may be released.
package app.tasks;

public interface Releasable {

   void release();
}
