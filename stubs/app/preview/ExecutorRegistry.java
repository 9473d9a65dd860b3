// Stand-in for CameraX's Camera2CameraControlImpl.CameraCaptureCallbackSet: capture listeners and the executor each runs on.
package app.preview;

import android.util.ArrayMap;
import core.ExecutorListener;
import java.util.HashSet;
import java.util.concurrent.Executor;

public final class ExecutorRegistry {
   public final HashSet<ExecutorListener> listeners = new HashSet<>();
   public final ArrayMap<ExecutorListener, Executor> executors = new ArrayMap<>();
}
