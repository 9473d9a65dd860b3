// Stand-in for CameraX's Config.OptionPriority (androidx.camera.core.impl), highest priority first.
package cameraconfig;

public enum OptionPriority {
   ALWAYS_OVERRIDE,
   HIGH_PRIORITY_REQUIRED,
   REQUIRED,
   OPTIONAL
}
