// Stand-in for CameraX's LiveDataObservable.LiveDataObserver (androidx.camera.core.impl): an observer that forwards values while active.
package core;

import androidx.lifecycle.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveDataObserver implements Observer<Object> {
   public final AtomicBoolean active = new AtomicBoolean(true);
   public final Target target;

   public LiveDataObserver(Target target) {
      this.target = target;
   }

   // A posted value reaches the target while the observer is active.
   @Override
   public final void onChanged(Object value) {
      if (this.active.get()) {
         this.target.dispatch(((Update) value).payload);
      }
   }

   // Observable.Observer: gets each new value.
   public interface Target {
      void dispatch(Payload payload);
   }
}
