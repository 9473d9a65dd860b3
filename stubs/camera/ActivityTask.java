// Stand-in for CameraX's Camera2CameraImpl: the use case asked about, the attach state, its debug log and the session-config refresh.
package camera;

import android.util.Log;
import core.UseCaseState;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ActivityTask {
   public OverlayClickListener overlay;
   public final UseCaseTable state = new UseCaseTable();
   // ids of the active and attached use cases the capture session currently serves
   public final List<String> sessionUseCases = new ArrayList<>();

   // getUseCaseId(useCase)
   public static String describe(OverlayClickListener useCase) {
      return useCase.name + useCase.hashCode();
   }

   // debugLog(message, throwable)
   public final void log(String message, Throwable error) {
      Log.d("Camera2CameraImpl", "{" + this + "} " + message, error);
   }

   // updateCaptureSessionConfig(): the session serves the use cases that are active and attached.
   public final void refresh() {
      this.sessionUseCases.clear();
      for (Map.Entry<String, UseCaseState> entry : this.state.useCases.entrySet()) {
         if (entry.getValue().active && entry.getValue().pinned) {
            this.sessionUseCases.add(entry.getKey());
         }
      }
   }
}
