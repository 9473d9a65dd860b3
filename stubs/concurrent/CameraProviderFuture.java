// Stand-in for Guava's ListenableFuture as CameraX's CallbackToFutureAdapter makes it (a settable future with listeners).
package concurrent;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class CameraProviderFuture implements Future<Object> {
   private final Object lock = new Object();
   private final ArrayList<Runnable> listeners = new ArrayList<>();
   private boolean done;
   private boolean cancelled;
   private Object value;
   private Throwable failure;

   /** Completes with a value; false when already complete. */
   public boolean set(Object value) {
      return this.complete(value, null, false);
   }

   /** Completes with a failure; false when already complete. */
   public boolean setException(Throwable failure) {
      return this.complete(null, failure, false);
   }

   private boolean complete(Object value, Throwable failure, boolean cancelled) {
      ArrayList<Runnable> toRun;
      synchronized (this.lock) {
         if (this.done) return false;
         this.done = true;
         this.value = value;
         this.failure = failure;
         this.cancelled = cancelled;
         toRun = new ArrayList<>(this.listeners);
         this.listeners.clear();
         this.lock.notifyAll();
      }
      for (Runnable r : toRun) r.run();
      return true;
   }

   /** Runs the listener on the executor once complete (at once if already complete). */
   public void addListener(Runnable listener, Executor executor) {
      Runnable task = () -> executor.execute(listener);
      synchronized (this.lock) {
         if (!this.done) {
            this.listeners.add(task);
            return;
         }
      }
      task.run();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return this.complete(null, new CancellationException("Future was cancelled."), true);
   }

   @Override
   public boolean isCancelled() {
      synchronized (this.lock) {
         return this.cancelled;
      }
   }

   @Override
   public boolean isDone() {
      synchronized (this.lock) {
         return this.done;
      }
   }

   @Override
   public Object get() throws InterruptedException, ExecutionException {
      synchronized (this.lock) {
         while (!this.done) this.lock.wait();
         return this.result();
      }
   }

   @Override
   public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      synchronized (this.lock) {
         while (!this.done) {
            long left = deadline - System.nanoTime();
            if (left <= 0) throw new TimeoutException();
            TimeUnit.NANOSECONDS.timedWait(this.lock, left);
         }
         return this.result();
      }
   }

   private Object result() throws ExecutionException {
      if (this.cancelled) throw (CancellationException) this.failure;
      if (this.failure != null) throw new ExecutionException(this.failure);
      return this.value;
   }
}
