package app.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import app.overlay.BetaHelper;
import app.overlay.JsBridge;
import app.overlay.OfferUtils;
import app.overlay.RiskZoneStore;
import app.overlay.ServerResponseHandler;
import app.overlay.UiAction;

import br.com.zalnevel.driver.MainActivity;

import compat.GeocoderCompat;

import java.util.List;
import java.util.Locale;

import net.ApiResponse;

import org.json.JSONObject;

/**
 * Background jobs started on their own thread. Kind 6: beta login (appContext, user, password,
 * handler) with POST /api/v1/beta/login. Kind 7: geocodes a typed address or CEP into a risk or
 * bad-road zone (bridge, activity, query, zone type).
 */
public final class TaskRunner implements Runnable {
    public final Object target;
    public final Object activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public TaskRunner(Object target, Object activity, Object first, Object second, int kind) {
        this.target = target;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 6) {
            this.login((Context) this.target, (String) this.activity, (String) this.first, (ServerResponseHandler) this.second);
        } else {
            this.addZone((JsBridge) this.target, (MainActivity) this.activity, (String) this.first, (String) this.second);
        }
    }

    public final void login(Context ctx, String user, String password, ServerResponseHandler handler) {
        JSONObject reply;
        try {
            JSONObject body = BetaHelper.deviceInfo(ctx);
            body.put("username", user);
            body.put("password", password);
            ApiResponse response = BetaHelper.postJson(ctx, "/api/v1/beta/login", body, null);
            JSONObject json = response.body;
            String token = json.optString("token", "");
            if (response.code == 200 && json.optBoolean("ok", false) && token.length() != 0) {
                // The token is kept only in the keystore-backed store; without it there is no access.
                if (!BetaHelper.storeToken(ctx, token)) {
                    reply = BetaHelper.authResponse(false, false, "Não foi possível guardar o acesso neste aparelho.");
                } else {
                    String message = json.optString("message", "");
                    if (message.length() == 0) {
                        message = "Acesso beta autorizado.";
                    }
                    BetaHelper.betaPrefs(ctx).edit().putBoolean("authorized", true).putString("username", json.optString("username", user))
                              .putString("display_name", json.optString("display_name", "")).putLong("last_validated", System.currentTimeMillis())
                              .putString("server_state", "active").putString("server_message", message).apply();
                    BetaHelper.storePlacesSchema(ctx, json);
                    BetaHelper.applyUpdateInfo(ctx, json);
                    BetaHelper.syncZones(ctx, true);
                    reply = BetaHelper.authResponse(true, true, message);
                    reply.put("update", BetaHelper.updateStatus(ctx));
                }
            } else if (response.code == 401 || response.code == 403) {
                reply = BetaHelper.authResponse(false, false, json.optString("message", "Usuário ou senha inválidos."));
            } else {
                reply = BetaHelper.authResponse(false, false, json.optString("message", "Não foi possível entrar agora. Tente novamente."));
            }
        } catch (Exception error) {
            reply = BetaHelper.authResponse(false, false, "Servidor indisponível. Tente novamente quando estiver online.");
        }
        BetaHelper.postResult(handler, reply);
    }

    public final void addZone(JsBridge bridge, MainActivity activity, String query, String zoneType) {
        if (!"risk".equals(zoneType) && !"bad_road".equals(zoneType)) {
            bridge.reportRiskZoneError("Tipo de zona inválido.");
            return;
        }
        List<Address> found;
        try {
            Geocoder geocoder = new Geocoder(activity, new Locale("pt", "BR"));
            // From API 33 the blocking lookup is deprecated; the asynchronous one is awaited here.
            found = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? GeocoderCompat.lookup(geocoder, query + ", Brasil", 5) : geocoder.getFromLocationName(query + ", Brasil", 5);
        } catch (Exception error) {
            bridge.reportRiskZoneError("Não foi possível localizar o endereço agora. Verifique a conexão.");
            return;
        }
        // The first Brazilian result with a street wins.
        Address address = null;
        if (found != null) {
            for (Address candidate : found) {
                if (candidate != null && "BR".equalsIgnoreCase(candidate.getCountryCode()) && OfferUtils.trimToEmpty(candidate.getThoroughfare()).length() != 0) {
                    address = candidate;
                    break;
                }
            }
        }
        if (address == null) {
            bridge.reportRiskZoneError("Endereço não encontrado. Confira o CEP ou o endereço.");
            return;
        }
        try {
            String street = OfferUtils.trimToEmpty(address.getThoroughfare());
            String line = address.getMaxAddressLineIndex() >= 0 ? OfferUtils.trimToEmpty(address.getAddressLine(0)) : "";
            JSONObject zone = new JSONObject();
            zone.put("id", String.valueOf(System.currentTimeMillis()));
            zone.put("type", zoneType);
            zone.put("label", line.length() != 0 ? line : street);
            zone.put("query", query);
            zone.put("street", street);
            zone.put("city", OfferUtils.cityFromAddress(address));
            zone.put("state", OfferUtils.resolveAlias(address.getAdminArea()).toUpperCase(Locale.ROOT));
            zone.put("postalCode", OfferUtils.trimToEmpty(address.getPostalCode()));
            zone.put("source", "user");
            if (!RiskZoneStore.addZone(activity, zone)) {
                bridge.reportRiskZoneError("Esta zona já está cadastrada.");
                return;
            }
            activity.sendEvent("riskZoneResult", new JSONObject().put("ok", true).put("zone", zone));
            BetaHelper.syncZones(activity, false);
            activity.runOnUiThread(new UiAction(activity, 7));
        } catch (Exception error) {
            bridge.reportRiskZoneError("Não foi possível salvar a zona.");
        }
    }
}
