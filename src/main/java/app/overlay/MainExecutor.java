package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the main thread. The service builds it in a field initialiser, before its Context
 * is attached, so the constructor does not touch the Context and uses the main looper directly.
 */
public final class MainExecutor implements Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public MainExecutor(Context context) {
    }

    @Override
    public final void execute(Runnable command) {
        if (!this.handler.post(command)) {
            throw new java.util.concurrent.RejectedExecutionException(this.handler + " is shutting down");
        }
    }
}
