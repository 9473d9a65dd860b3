package app.overlay;

import org.json.JSONObject;

/**
 * Receives one JSON result of a background job (beta check, login, place search, catalogue
 * download). BetaHelper.postResult delivers it on the main thread.
 */
public interface ResultCallback {
    void onResult(JSONObject result);
}
