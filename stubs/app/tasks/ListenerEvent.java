// Stand-in for a CameraX state-change event delivered to one registered listener.
package app.tasks;

public interface ListenerEvent {

   void deliverTo(Object listener);
}
