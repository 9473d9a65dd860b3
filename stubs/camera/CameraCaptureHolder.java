// Stand-in for CameraX's Camera2CameraControlImpl capture-result listener: the filters still waiting for a matching result.
package camera;

import java.util.HashSet;

public final class CameraCaptureHolder {
   public final HashSet<UseCaseFilter> filters = new HashSet<>();
}
