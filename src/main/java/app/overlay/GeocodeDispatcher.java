/*
 * Holds state shared by geocoding requests: a one-thread executor, a main-thread Handler, a busy
 * flag and a closed flag. deliver is the single exit for results.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.preview.PlaceSearchClient;

import br.com.zalnevel.driver.MainActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class GeocodeDispatcher {

    public final PlaceSearchClient limiter = new PlaceSearchClient(2);

    public final Context appContext;

    public final AtomicBoolean busy = new AtomicBoolean();

    /**
     * One worker and a one-slot queue allow at most one task running and one waiting; further
     * submissions are rejected by the default policy.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new NamedThreadFactory(1));

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile boolean closed;

    public GeocodeDispatcher(MainActivity activity) {

        this.appContext = activity.getApplicationContext();

    }

    public void deliver(String requestId, JSONObject result, AtomicBoolean finished, ServerResponseHandler callback) {

        // Only the first delivery per request passes. busy is cleared even after close, and a
        // closed dispatcher drops the result.
        if (!finished.compareAndSet(false, true)) return;
        busy.set(false);
        if (closed) return;

        try {
            result.put("requestId", requestId);
        } catch (Exception ignored) {}

        callback.onResult(result);

    }

}
