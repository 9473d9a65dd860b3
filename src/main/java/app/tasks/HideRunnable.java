package app.tasks;

import android.os.Process;

import app.overlay.TripOverlay;

/**
 * Kind 16 runs the wrapped Runnable on a background-priority thread; kind 17 is the popup's
 * auto-hide and dismisses the TripOverlay with its fade.
 */
public final class HideRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public HideRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 16: {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                ((Runnable) this.target).run();
                return;
            }
            default: {
                ((TripOverlay) this.target).dismiss(true);
                return;
            }
        }
    }
}
