// Stand-in for CameraX's LiveDataObservable.LiveDataObserver (androidx.camera.core.impl): an observer that forwards values while active.
package core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveDataObserver {
   public final AtomicBoolean active = new AtomicBoolean(true);
   public final Target target;

   public LiveDataObserver(Target target) {
      this.target = target;
   }

   // Observable.Observer: gets each new value.
   public interface Target {
      void dispatch(Payload payload);
   }
}
