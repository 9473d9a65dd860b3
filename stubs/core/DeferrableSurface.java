// Stand-in for CameraX's DeferrableSurface: its termination future, global surface counters, lock and close/use state.
package core;

import android.util.Log;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class DeferrableSurface {
   // TOTAL_COUNT and USED_COUNT
   public static final AtomicInteger useCounter = new AtomicInteger(0);
   public static final AtomicInteger closedCounter = new AtomicInteger(0);
   public final Object lock = new Object();
   public final CompletableFuture<Void> terminationFuture = new CompletableFuture<>();
   public boolean closed;
   public int useCount;

   public DeferrableSurface() {
      useCounter.incrementAndGet();
   }

   // printGlobalDebugCounts(message, total, used)
   public final void complete(int totalCount, int usedCount, String message) {
      Log.d("DeferrableSurface", message + "[total_surfaces=" + totalCount + ", used_surfaces=" + usedCount + "](" + this + "}");
   }
}
