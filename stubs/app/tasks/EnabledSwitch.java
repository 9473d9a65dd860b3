// Stand-in for a CameraX executor wrapper that runs one of two actions depending on whether it is still enabled.
package app.tasks;

public final class EnabledSwitch {
   public volatile boolean enabled = true;
}
