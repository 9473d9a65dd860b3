// Stand-in for CameraX's MutableOptionsBundle (androidx.camera.core.impl): options with priorities; a value of lower priority does not replace a higher one.
package cameraconfig;

import java.util.LinkedHashMap;

public final class MutableOptionsBundle {
   private final LinkedHashMap<CaptureOption, OptionPriority> priorities = new LinkedHashMap<>();
   private final LinkedHashMap<CaptureOption, Object> values = new LinkedHashMap<>();

   public void insertOption(CaptureOption option, OptionPriority priority, Object value) {
      OptionPriority old = this.priorities.get(option);
      if (old != null && old.ordinal() < priority.ordinal()) return;
      this.priorities.put(option, priority);
      this.values.put(option, value);
   }

   public MutableOptionsBundle copy() {
      MutableOptionsBundle copy = new MutableOptionsBundle();
      copy.priorities.putAll(this.priorities);
      copy.values.putAll(this.values);
      return copy;
   }
}
