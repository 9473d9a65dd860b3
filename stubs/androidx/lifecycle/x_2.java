// Stand-in for androidx.lifecycle LiveData (observeForever/removeObserver); lifecycle-livedata is not on the class path.
package androidx.lifecycle;

import core.LiveDataObserver;
import java.util.LinkedHashSet;

public final class x_2 {
   private final LinkedHashSet<LiveDataObserver> observers = new LinkedHashSet<>();

   // observeForever(observer)
   public final void e(LiveDataObserver observer) {
      synchronized (this.observers) {
         this.observers.add(observer);
      }
   }

   // removeObserver(observer)
   public final void h(LiveDataObserver observer) {
      synchronized (this.observers) {
         this.observers.remove(observer);
      }
   }
}
