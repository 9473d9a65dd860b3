package app.overlay;

import android.content.Context;

import net.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the user's own risk zones (and, with the v2 places schema, nightlife places) to the
 * beta server. Only a confirmed upload stores the digest, so any failure is retried by the next
 * syncZones.
 */
public final class ZoneSyncTask implements Runnable {
    public final Context app;
    public final boolean useV2;
    public final String body;
    public final String endpoint;
    public final String token;
    public final String digest;

    public ZoneSyncTask(Context app, boolean useV2, String body, String endpoint, String token, String digest) {
        this.app = app;
        this.useV2 = useV2;
        this.body = body;
        this.endpoint = endpoint;
        this.token = token;
        this.digest = digest;
    }

    @Override
    public void run() {
        try {
            JSONObject request = BetaHelper.deviceInfo(this.app);
            request.put(this.useV2 ? "places" : "zones", new JSONArray(this.body));
            ApiResponse response = BetaHelper.postJson(this.app, this.endpoint, request, this.token);
            JSONObject json = response.body;
            if (response.code == 200 && json.optBoolean("ok", true)) {
                BetaHelper.betaPrefs(this.app).edit()
                        .putString("last_zone_hash", this.digest)
                        .putLong("last_zone_sync", System.currentTimeMillis())
                        .apply();
                BetaHelper.storePlacesSchema(this.app, json);
                BetaHelper.applyUpdateInfo(this.app, json);
            } else if (response.code == 401 || response.code == 403) {
                BetaHelper.revokeAccess(this.app, json.optString("message", "").length() == 0 ? null : json.optString("message", ""));
            }
        } catch (Exception ignored) {
            // Offline or a bad reply: nothing is stored, so the next sync tries again.
        }
    }
}
