// Stand-in for CameraX's CameraXExecutors.directExecutor(): runs each task at once on the calling thread.
package concurrent;

import java.util.concurrent.Executor;

public final class ExecutorFactory {
   private static final Executor DIRECT = Runnable::run;

   private ExecutorFactory() {
   }

   public static Executor create() {
      return DIRECT;
   }
}
