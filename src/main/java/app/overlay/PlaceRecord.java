package app.overlay;

import org.json.JSONObject;

/**
 * A stored nightlife place compiled for route matching: its JSON, its address patterns and its
 * name patterns.
 */
public final class PlaceRecord {
    public final JSONObject json;
    public final AddressPatterns address;
    public final AliasPatterns nameMatcher;

    public PlaceRecord(JSONObject place) {
        this.json = place;
        this.address = new AddressPatterns(place);
        this.nameMatcher = new AliasPatterns(place);
    }
}
