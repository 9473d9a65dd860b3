package app.overlay;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Posted 4.5 s after a geocoder fallback starts: delivers the server result if the geocoder has
 * not answered by then. The shared delivered flag lets only the first of the two through.
 */
public final class GeocodeTimeout implements Runnable {
    public final GeocodeDispatcher dispatcher;
    public final String requestId;
    public final JSONObject response;
    public final AtomicBoolean delivered;
    public final ServerResponseHandler listener;

    public GeocodeTimeout(GeocodeDispatcher dispatcher, String requestId, JSONObject response, AtomicBoolean delivered, ServerResponseHandler listener) {
        this.dispatcher = dispatcher;
        this.requestId = requestId;
        this.response = response;
        this.delivered = delivered;
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.dispatcher.deliver(this.requestId, this.response, this.delivered, this.listener);
    }
}
