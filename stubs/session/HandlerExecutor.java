// Stand-in for the GL-thread executor CameraX's surface processors hand to their surfaces (a Handler executor): runs work on its Handler's thread.
package session;

import android.os.Handler;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
   public final Handler handler;

   public HandlerExecutor(Handler handler) {
      this.handler = handler;
   }

   @Override
   public final void execute(Runnable command) {
      if (!this.handler.post(command)) {
         throw new RejectedExecutionException(this.handler + " is shutting down");
      }
   }
}
