// Stand-in for CameraX's Config.OptionPriority (androidx.camera.core.impl): the priority an option is inserted with.
package cameraconfig;

public enum OptionPriority {
   ALWAYS_OVERRIDE
}
