/*
 * Runs a place search for a query, city and state and passes the response to
 * GeocodeDispatcher.deliver together with the caller's token, delivered flag and listener. A
 * failed search is replaced by an error response, and a response with at least one complete place
 * is delivered at once. Otherwise, on Android 13 or later with a geocoder present, it starts an
 * asynchronous geocode of the built address and posts a 4500 ms GeocodeTimeout on the main
 * handler, leaving delivery to the callback or the timeout.
 */
package app.overlay;

import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.preview.PlaceSearchClient;

import compat.GeocoderCompat;

public final class PlaceSearchTask implements Runnable {
    public final GeocodeDispatcher dispatcher;
    public final String query;
    public final String city;
    public final String state;
    public final String token;
    /**
     * The same flag object goes to every deliver call and to both the timeout and the callback.
     */
    public final AtomicBoolean delivered;
    public final ServerResponseHandler listener;

    public PlaceSearchTask(GeocodeDispatcher dispatcher, String query, String city, String state, String token, AtomicBoolean delivered, ServerResponseHandler listener) {
        this.dispatcher = dispatcher;
        this.query = query;
        this.city = city;
        this.state = state;
        this.token = token;
        this.delivered = delivered;
        this.listener = listener;
    }

    @Override
    public final void run() {
        GeocodeDispatcher dispatcher = this.dispatcher;
        String query = this.query;
        String city = this.city;
        String state = this.state;
        String token = this.token;
        JSONObject response;
        try {
            response = PlaceSearchClient.searchPlaces(dispatcher.appContext, query, city, state);
        } catch (Exception ignored) {
            response = OfferUtils.errorResponse(token, "Não foi possível consultar os locais agora.");
        }
        JSONArray places = response.optJSONArray("places");
        String code = response.optString("code");
        // authorized defaults to true when the key is missing.
        boolean authorized = response.optBoolean("authorized", true);
        AtomicBoolean delivered = this.delivered;
        ServerResponseHandler listener = this.listener;

        // A response that is unauthorised, or whose code is login_required or search_busy, is
        // delivered as it is, with no geocoder attempt.
        if (authorized && !"login_required".equals(code) && !"search_busy".equals(code)) {
            if (places != null) {
                int length = places.length();
                for (int j = 0; j < length; j++) {
                    JSONObject place = places.optJSONObject(j);
                    // optBoolean returns false for a missing key, so only a place explicitly
                    // marked complete counts.
                    if (place != null && place.optBoolean("complete")) {
                        dispatcher.deliver(token, response, delivered, listener);
                        return;
                    }
                }
            }

            // Without a complete result, try the platform geocoder, bounded by a timeout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Geocoder.isPresent()) {
                GeocodeTimeout geocodeTimeout = new GeocodeTimeout(dispatcher, token, response, delivered, listener);
                Handler mainHandler = dispatcher.mainHandler;
                mainHandler.postDelayed(geocodeTimeout, 4500L);
                try {
                    Geocoder geocoder = new Geocoder(dispatcher.appContext, new Locale("pt", "BR"));
                    // For example, query "Rua A" with city "Centro" and state "SP" gives "Rua A,
                    // Centro, SP, Brasil"; an empty city or state drops its part.
                    String address = new StringBuilder().append(query).append(city.length() == 0 ? "" : ", " + city)
                            .append(state.length() != 0 ? ", " + state : "").append(", Brasil").toString();
                    GeocodeCallback callback = new GeocodeCallback(query, city, state, dispatcher, geocodeTimeout, token, response, delivered, listener);
                    GeocoderCompat.geocode(geocoder, address, callback);
                    return;
                } catch (Exception ignored) {
                    // If creating the geocoder or starting the request throws, the timeout is
                    // cancelled and the search response is delivered instead.
                    mainHandler.removeCallbacks(geocodeTimeout);
                    dispatcher.deliver(token, response, delivered, listener);
                    return;
                }
            }
        }
        // Reached for rejected responses, and for responses without a complete place when the
        // platform geocoder cannot be used.
        dispatcher.deliver(token, response, delivered, listener);
    }
}
