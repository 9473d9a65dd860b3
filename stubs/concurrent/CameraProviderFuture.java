// Stand-in for Guava's ListenableFuture as CameraX's CallbackToFutureAdapter makes it (a settable future with listeners): hands on to the JDK's CompletableFuture.
package concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class CameraProviderFuture {
   private final CompletableFuture<Object> future = new CompletableFuture<>();

   /** Completes with a value; false when already complete. */
   public boolean set(Object value) {
      return this.future.complete(value);
   }

   /** Completes with a failure; false when already complete. */
   public boolean setException(Throwable failure) {
      return this.future.completeExceptionally(failure);
   }

   /** Runs the listener on the executor once complete (at once if already complete). */
   public void addListener(Runnable listener, Executor executor) {
      this.future.whenComplete((value, failure) -> executor.execute(listener));
   }

   public Object get() throws InterruptedException, ExecutionException {
      return this.future.get();
   }
}
