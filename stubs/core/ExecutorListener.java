// Stand-in for CameraX's CameraCaptureCallback (androidx.camera.core.impl): a capture listener registered with an executor.
package core;

public interface ExecutorListener {
}
