// Stand-in for CameraX's UseCaseAttachState: use cases by id with their attached/active flags.
package camera;

import core.UseCaseState;
import java.util.LinkedHashMap;

public final class UseCaseTable {
   public final LinkedHashMap<String, UseCaseState> useCases = new LinkedHashMap<>();

   // isUseCaseAttached(id)
   public final boolean find(String id) {
      UseCaseState state = this.useCases.get(id);
      return state != null && state.pinned;
   }
}
