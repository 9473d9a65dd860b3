/*
 * Creates threads whose shape depends on mode. Mode 0 wraps each task in HideRunnable(16, …) on a
 * thread named evo-ui-state, which is not marked daemon here. Any other mode runs the task
 * directly on a daemon thread named evo-venue-lookup, which does not keep the process alive.
 */
package app.overlay;

import app.tasks.HideRunnable;

import br.com.zalnevel.driver.MainActivity;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                boolean active = MainActivity.sActive;
                return new Thread(new HideRunnable(16, runnable), "evo-ui-state");
            default:
                Thread thread = new Thread(runnable, "evo-venue-lookup");
                thread.setDaemon(true);
                return thread;
        }
    }
}
