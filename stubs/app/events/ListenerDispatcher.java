// Stand-in for CameraX's CameraStateRegistry listener notification: hands an event to the listener of one registry entry.
package app.events;

import app.tasks.ListenerEvent;
import java.util.Map;

public final class ListenerDispatcher {

   public final void dispatch(ListenerEvent event, Map.Entry<?, ?> entry) {
      event.deliverTo(entry.getKey());
   }
}
