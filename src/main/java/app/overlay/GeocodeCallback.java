/*
 * Handles the Android Geocoder answer for one place search. It filters the addresses to Brazilian
 * ones that match the expected city and state, and turns each into a place object. It merges these
 * with the earlier fallbackResult and hands the outcome to GeocodeDispatcher.deliver. Both
 * callbacks first remove timeoutTask from the dispatcher's main handler. The shared finished flag
 * makes deliver accept only the first result for the request, so any later delivery is dropped.
 */
package app.overlay;

import android.location.Address;
import android.location.Geocoder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeocodeCallback implements Geocoder.GeocodeListener {

    public final String fallbackName;
    public final String expectedCity;
    public final String expectedState;
    public final GeocodeDispatcher dispatcher;
    public final GeocodeTimeout timeoutTask;
    public final String requestId;
    public final JSONObject fallbackResult;
    public final AtomicBoolean finished;
    public final ServerResponseHandler callback;

    public GeocodeCallback(String fallbackName, String expectedCity, String expectedState, GeocodeDispatcher dispatcher, GeocodeTimeout timeoutTask, String requestId, JSONObject fallbackResult, AtomicBoolean finished, ServerResponseHandler callback) {

        this.fallbackName = fallbackName;
        this.expectedCity = expectedCity;
        this.expectedState = expectedState;
        this.dispatcher = dispatcher;
        this.timeoutTask = timeoutTask;
        this.requestId = requestId;
        this.fallbackResult = fallbackResult;
        this.finished = finished;
        this.callback = callback;

    }

    @Override
    public void onGeocode(List<Address> addresses) {

        // Mantém até 8 endereços brasileiros que batem com a cidade e o estado esperados.
        var places = new JSONArray();
        for (var address : addresses) {
            if (address == null || address.getCountryCode() == null) continue;
            if (!"BR".equalsIgnoreCase(address.getCountryCode())) continue;

            var street = OfferUtils.trimToEmpty(address.getThoroughfare());
            var city = OfferUtils.trimToEmpty(address.getLocality());
            // When the locality is empty, the sub-admin area stands in as the city.
            if (city.length() == 0) city = OfferUtils.trimToEmpty(address.getSubAdminArea());
            var state = OfferUtils.resolveAlias(address.getAdminArea()).toUpperCase(Locale.ROOT);
            if (street.length() == 0 || city.length() == 0 || state.length() == 0) continue;
            // An empty expected value disables its filter. Cities are compared by toSearchKey on
            // both sides, while the state is compared exactly against the upper-cased value, so
            // expectedState must already be in that form to match.
            if (expectedCity.length() != 0 && !OfferUtils.toSearchKey(expectedCity).equals(OfferUtils.toSearchKey(city))) continue;
            if (expectedState.length() != 0 && !expectedState.equals(state)) continue;

            var number = OfferUtils.trimToEmpty(address.getSubThoroughfare());
            var name = OfferUtils.trimToEmpty(address.getFeatureName());
            if (name.length() != 0) {
                // A feature name that starts with a digit, such as a bare house number, or that
                // only repeats the street is replaced by fallbackName.
                var pattern = Pattern.compile("[0-9].*");
                if (pattern.matcher(name).matches() || OfferUtils.stripStreetPrefix(name).equals(OfferUtils.stripStreetPrefix(street))) {
                    name = fallbackName;
                }
            } else {
                name = fallbackName;
            }

            try {
                var place = new JSONObject().put("name", name).put("street", street).put("number", number)
                        .put("city", city).put("state", state).put("source", "android");
                // complete is true only when parseHouseNumber finds a number in the
                // subThoroughfare.
                places.put(place.put("complete", OfferUtils.parseHouseNumber(number).length() != 0));
            } catch (Exception ignored) {}
            if (places.length() >= 8) break;
        }

        var result = new JSONObject();
        try {
            result.put("ok", true).put("places", places)
                    .put("attribution", "Serviço de localização do Android");
        } catch (Exception ignored) {}

        // Cancels timeoutTask if it is still queued on the main handler.
        dispatcher.mainHandler.removeCallbacks(timeoutTask);

        // Junta os resultados do Android com os anteriores, completos primeiro e sem repetir endereços.
        var merged = fallbackResult;
        var found = result.optJSONArray("places");
        // When Android gives no usable places, the fallbackResult is delivered unchanged.
        if (found != null && found.length() != 0) {
            var previous = fallbackResult.optJSONArray("places");
            var combined = new JSONArray();
            var seen = new HashSet<String>();
            boolean[] passes = {true, false};
            // There are two passes, complete places first and then incomplete ones, and in each
            // pass Android results come before previous ones. So an incomplete Android match lands
            // after a complete previous one. Duplicates by stripped street, number, search-keyed
            // city and state keep their first occurrence, and the list stops at 8.
            for (int i = 0; i < 2; i++) {
                boolean complete = passes[i];
                JSONArray[] sources = {found, previous};
                for (int j = 0; j < 2; j++) {
                    var source = sources[j];
                    if (source == null) continue;
                    for (int k = 0; k < source.length(); k++) {
                        if (combined.length() >= 8) break;
                        var place = source.optJSONObject(k);
                        if (place != null && place.optBoolean("complete") == complete) {
                            var key = OfferUtils.stripStreetPrefix(place.optString("street")) + "|" + place.optString("number") + "|"
                                    + OfferUtils.toSearchKey(place.optString("city")) + "|" + place.optString("state");
                            if (seen.add(key)) combined.put(place);
                        }
                    }
                }
            }

            var mergedResult = new JSONObject();
            try {
                mergedResult.put("ok", true).put("places", combined)
                        .put("attribution", previous != null && previous.length() > 0
                                ? fallbackResult.optString("attribution") + " · Serviço de localização do Android"
                                : "Serviço de localização do Android");
            } catch (Exception ignored) {}
            merged = mergedResult;
        }

        dispatcher.deliver(requestId, merged, finished, callback);

    }

    @Override
    public void onError(String message) {

        dispatcher.mainHandler.removeCallbacks(timeoutTask);
        // On a geocoder error the earlier fallbackResult is delivered as is.
        dispatcher.deliver(requestId, fallbackResult, finished, callback);

    }

}
