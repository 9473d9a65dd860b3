package app.overlay;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The vehicle profiles as loaded once, with the active profile and its id.
 */
public final class VehicleSnapshot {
    public final JSONArray profiles;
    public final JSONObject profile;
    public final String id;

    public VehicleSnapshot(JSONArray profiles, JSONObject profile, String id) {
        this.profiles = profiles;
        this.profile = profile;
        this.id = id;
    }
}
