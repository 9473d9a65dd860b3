// Stand-in for a CameraX observable that observers attach to: it keeps them in order.
package core;

import java.util.ArrayList;
import java.util.List;

public final class Route {
   public final List<Object> observers = new ArrayList<>();

   public final void attach(Object observer) {
      synchronized (this.observers) {
         this.observers.add(observer);
      }
   }
}
