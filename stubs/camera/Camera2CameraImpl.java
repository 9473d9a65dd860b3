// Stand-in for CameraX's Camera2CameraImpl: the use case asked about, the attach state, its debug log and the session-config refresh.
package camera;

import android.util.Log;
import core.UseCaseState;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Camera2CameraImpl {
   public UseCase useCase;
   public final UseCaseTable state = new UseCaseTable();
   // ids of the active and attached use cases the capture session currently serves
   public final List<String> sessionUseCases = new ArrayList<>();

   public static String getUseCaseId(UseCase useCase) {
      return useCase.name + useCase.hashCode();
   }

   public final void debugLog(String message, Throwable error) {
      Log.d("Camera2CameraImpl", "{" + this + "} " + message, error);
   }

   // The session serves the use cases that are active and attached.
   public final void updateCaptureSessionConfig() {
      this.sessionUseCases.clear();
      for (Map.Entry<String, UseCaseState> entry : this.state.useCases.entrySet()) {
         if (entry.getValue().active && entry.getValue().pinned) {
            this.sessionUseCases.add(entry.getKey());
         }
      }
   }
}
