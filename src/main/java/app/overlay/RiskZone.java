/*
 * Builds one zone from a JSON object. The type defaults to "risk" when missing or empty. The
 * display label falls back from label to query to "Zona cadastrada". The address fields go to an
 * AddressMatcher.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class RiskZone {

    public final String type;
    public final String label;

    public final AddressMatcher address;

    public RiskZone(JSONObject json) {

        RiskZoneStore zoneStore = RiskZoneStore.INSTANCE;

        String type = json.optString("type", "risk");
        Intrinsics.checkNotNull(type);
        if (type.length() == 0) {
            type = "risk";
        }
        this.type = type;

        String label = json.optString("label");
        Intrinsics.checkNotNull(label);

        if (label.length() == 0) {
            label = json.optString("query");
            Intrinsics.checkNotNull(label);
            if (label.length() == 0) {
                label = "Zona cadastrada";
            }
        }
        this.label = label;

        String postalCode = json.optString("postalCode");
        String street = json.optString("street");
        // The raw label is read again, so the matcher never parses the query or the placeholder;
        // missing fields arrive as "" from optString.
        String rawLabel = json.optString("label");
        String city = json.optString("city");
        String state = json.optString("state");
        address = new AddressMatcher(postalCode, street, rawLabel, city, state);
    }
}
