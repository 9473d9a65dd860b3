// Stand-in for CameraX's MutableOptionsBundle (androidx.camera.core.impl): the options of a use case and their values.
package cameraconfig;

import java.util.LinkedHashMap;

public final class MutableOptionsBundle {
   private final LinkedHashMap<CaptureOption, Object> values = new LinkedHashMap<>();

   // ALWAYS_OVERRIDE, the one priority the code inserts with, replaces any earlier value.
   public void insertOption(CaptureOption option, OptionPriority priority, Object value) {
      this.values.put(option, value);
   }

   public MutableOptionsBundle copy() {
      MutableOptionsBundle copy = new MutableOptionsBundle();
      copy.values.putAll(this.values);
      return copy;
   }
}
