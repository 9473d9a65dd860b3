package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import net.ApiResponse;

import org.json.JSONObject;

/**
 * Background re-check of the beta access with the server (POST /api/v1/beta/check). A confirmed
 * access refreshes the stored state, schema and update info; 401/403 or an explicit refusal
 * revokes it; any other outcome keeps the cached authorization and reports the server as offline.
 */
public final class BetaCheckTask implements Runnable {
    public final Context app;
    public final String token;
    public final boolean force;
    public final ResultCallback callback;

    public BetaCheckTask(Context app, String token, boolean force, ResultCallback callback) {
        this.app = app;
        this.token = token;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject reply;
        try {
            ApiResponse response = BetaHelper.postJson(this.app, "/api/v1/beta/check", BetaHelper.deviceInfo(this.app), this.token);
            JSONObject json = response.body;
            String message = json.optString("message", "");
            if (response.code == 401 || response.code == 403
                    || response.code == 200 && !json.optBoolean("authorized", true)) {
                String reason = message.length() == 0 ? "Acesso beta revogado." : message;
                BetaHelper.revokeAccess(this.app, reason);
                reply = BetaHelper.authResponse(false, false, reason);
            } else if (response.code == 200 && json.optBoolean("ok", true)) {
                String text = message.length() == 0 ? "Acesso beta autorizado." : message;
                SharedPreferences.Editor editor = BetaHelper.betaPrefs(this.app).edit()
                        .putBoolean("authorized", true)
                        .putLong("last_validated", System.currentTimeMillis())
                        .putString("server_state", "active")
                        .putString("server_message", text);
                if (json.optString("username", "").length() != 0) {
                    editor.putString("username", json.optString("username", ""));
                }
                if (json.optString("display_name", "").length() != 0) {
                    editor.putString("display_name", json.optString("display_name", ""));
                }
                editor.apply();
                BetaHelper.storePlacesSchema(this.app, json);
                BetaHelper.applyUpdateInfo(this.app, json);
                BetaHelper.syncZones(this.app, this.force);
                reply = BetaHelper.authResponse(true, true, text);
            } else {
                reply = this.offline();
            }
        } catch (Exception error) {
            reply = this.offline();
        }
        try {
            reply.put("update", BetaHelper.updateStatus(this.app));
        } catch (Exception ignored) {
        }
        BetaHelper.postResult(this.callback, reply);
    }

    /**
     * The server could not confirm: the cached access stays in force until the next check.
     */
    private JSONObject offline() {
        String text = "Servidor indisponível. Acesso beta mantido até a próxima verificação.";
        BetaHelper.betaPrefs(this.app).edit().putString("server_state", "offline").putString("server_message", text).apply();
        return BetaHelper.authResponse(true, true, text);
    }
}
