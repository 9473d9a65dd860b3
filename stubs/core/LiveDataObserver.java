// Stand-in for CameraX's LiveDataObservable.LiveDataObserver (androidx.camera.core.impl): an observer that forwards values while active.
package core;

import androidx.lifecycle.Observer;
import app.tasks.PostedTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveDataObserver implements Observer<Object> {
   public final AtomicBoolean active = new AtomicBoolean(true);
   public final Target target;

   public LiveDataObserver(Target target) {
      this.target = target;
   }

   // A posted value reaches the target while the observer is active (PostedTask's default kind).
   @Override
   public final void onChanged(Object value) {
      new PostedTask(26, this, value).run();
   }

   // Observable.Observer: gets each new value.
   public interface Target {
      void dispatch(Payload payload);
   }
}
