package app.overlay;

import br.com.zalnevel.driver.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a server result to the dashboard. Kind 0: silent beta check on resume. 1: app update.
 * 2: place search. 3: official places download. 4: login. 5: logout. Results reach it on the main
 * thread through BetaHelper.postResult/postResponse, except place-search results, which may come
 * from the search thread and therefore only send an event.
 */
public final class ServerResponseHandler implements ResultCallback {
    public final MainActivity activity;
    public final int kind;

    public ServerResponseHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onResult(JSONObject result) {
        MainActivity activity = this.activity;
        // A closed dashboard has no page to tell.
        if (activity.destroyed) {
            return;
        }
        switch (this.kind) {
            case 0:
                // The silent check speaks only when access was lost; otherwise the refresh shows it.
                if (!result.optBoolean("authorized", true)) {
                    activity.sendEvent("betaAuthResult", result);
                }
                break;
            case 1:
                activity.sendEvent("appUpdateResult", result);
                break;
            case 2:
                activity.sendEvent("nightlifeSearchResult", result);
                return;
            case 3:
                activity.sendEvent("riskServerResult", importCatalog(activity, result));
                break;
            default:
                activity.sendEvent("betaAuthResult", result);
                break;
        }
        MainActivity.refreshSnapshot(activity);
    }

    /**
     * Merges the official catalogue of a successful download ("places" for schema 2, "zones" for
     * schema 1): nightlife entries through NightlifePlaces, risk and bad_road entries through
     * RiskZoneStore, then official places gone from the catalogue are removed. A failed download is
     * passed on as it came.
     */
    public static JSONObject importCatalog(MainActivity activity, JSONObject result) {
        if (!result.optBoolean("ok", false)) {
            return result;
        }
        JSONArray catalog = result.optJSONArray("places");
        if (catalog == null) {
            catalog = result.optJSONArray("zones");
        }
        JSONObject response = new JSONObject();
        try {
            if (catalog == null) {
                return response.put("ok", false).put("message", "Resposta do servidor sem locais.");
            }
            BetaHelper.storePlacesSchema(activity, result);
            int added = 0;
            int updated = 0;
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                int change;
                if (NightlifePlaces.isNightlifeType(entry.optString("type"))) {
                    change = NightlifePlaces.saveOfficialPlace(activity, entry.put("source", "official"));
                } else if ("risk".equals(entry.optString("type", "risk")) || "bad_road".equals(entry.optString("type"))) {
                    change = RiskZoneStore.upsertZone(activity, new JSONObject(entry.toString()));
                } else {
                    change = 0;
                }
                if (change == 1) {
                    added++;
                } else if (change == 2) {
                    updated++;
                }
            }
            int removed = NightlifePlaces.removeOfficialPlaces(activity, catalog);
            return response.put("ok", true).put("authorized", true).put("message", "Locais oficiais sincronizados: " + added + " novo(s), "
                      + updated + " atualizado(s), " + removed + " removido(s).");
        } catch (JSONException e) {
            return response;
        }
    }
}
