/*
 * Exposes methods that a WebView's JavaScript can call through @JavascriptInterface, which WebView
 * runs on its own background thread rather than the UI thread. Each method either reads or writes
 * SharedPreferences directly and returns a primitive or JSON text, hands work to the UI thread
 * through runOnUiThread with a task object carrying a fixed mode number, or starts a worker thread
 * whose result comes back through a ServerResponseHandler. Vehicle profile edits share a lock on
 * OfferUtils.class, place removal locks NightlifePlaces.class and zone removal locks
 * RiskZoneStore.class, so the read-modify-write of each stored JSON list is serialized among these
 * methods. Several actions are gated on BetaHelper.isAuthorized and answer with an event instead
 * of acting when it is false.
 */
package app.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import app.tasks.PostedTask;
import app.tasks.TaskRunnable;
import app.tasks.TaskRunner;
import app.ui.DashcamToggleAction;
import app.ui.PopupAction;

import br.com.zalnevel.driver.DashcamService;
import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides the activity, so every setting lives in the preferences reached through
 * OfferUtils.prefs.
 */
public final class JsBridge {
  /**
   * Serves as the Context for preferences and content queries and as the target of runOnUiThread;
   * the login, logout and zone download threads get its application context instead.
   */
  public final MainActivity activity;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * The status is returned as JSON text because a JavaScript interface method can only hand back
   * primitives and strings.
   */
  @JavascriptInterface public String state() {
    return OfferUtils.buildStatusJson(activity).toString();
  }

  /**
   * When not authorized, a betaAuthResult event is sent and nothing is scheduled; otherwise
   * ConsentToggleTask runs on the UI thread with argument 1.
   */
  @JavascriptInterface public void toggle() {
    if (!BetaHelper.isAuthorized(activity)) {
      try {
        JSONObject payload = new JSONObject();
        payload.put("ok", false);
        payload.put("authorized", false);
        payload.put("message", "Faça login para acessar o beta.");
        activity.sendEvent("betaAuthResult", payload);
      } catch (JSONException ignored) {
      }
      return;
    }
    activity.runOnUiThread(new ConsentToggleTask(activity, this, 1));
  }

  /**
   * Schedules the same task as toggle with argument 0, with no authorization check.
   */
  @JavascriptInterface public void settings() {
    activity.runOnUiThread(new ConsentToggleTask(activity, this, 0));
  }

  @JavascriptInterface public void save(double minKm, double minHour, double goodKm, double goodHour, double minRating, double goodRating, int seconds) {
    // isFinite comes first because NaN makes every comparison false and would pass all the range
    // tests. Bounds: minKm 0.1 to 100, goodKm from minKm to 100, minHour 1 to 1000, goodHour from
    // minHour to 1000, ratings 1 to 5 with good not below min, seconds 3 to 12. Any failure
    // returns silently and writes nothing; for example minKm 2 with goodKm 1.5 is dropped.
    if (!Double.isFinite(minKm) || !Double.isFinite(minHour) || !Double.isFinite(goodKm) || !Double.isFinite(goodHour) || !Double.isFinite(minRating) || !Double.isFinite(goodRating)
        || minKm < .1 || minKm > 100 || minHour < 1 || minHour > 1000 || goodKm < minKm || goodKm > 100 || goodHour < minHour || goodHour > 1000 || minRating < 1 || minRating > 5
        || goodRating < minRating || goodRating > 5 || seconds < 3 || seconds > 12) return;
    // Each value goes through its own call, so the settings are not written as one editor
    // transaction; seconds is stored as an int with apply.
    OfferUtils.putPrefDouble(activity, "minKm", minKm);
    OfferUtils.putPrefDouble(activity, "minHour", minHour);
    OfferUtils.putPrefDouble(activity, "goodKm", goodKm);
    OfferUtils.putPrefDouble(activity, "goodHour", goodHour);
    OfferUtils.putPrefDouble(activity, "minRating", minRating);
    OfferUtils.putPrefDouble(activity, "goodRating", goodRating);
    OfferUtils.prefs(activity).edit().putInt("seconds", seconds).apply();
  }

  @JavascriptInterface public String addVehicleProfile() {
    // Uses the same lock as the save, select and delete methods, so the loaded list cannot change
    // between load and write.
    synchronized (OfferUtils.class) {
      try {
        JSONArray profiles = OfferUtils.loadVehicleProfiles(activity);
        String id = "vehicle-" + System.currentTimeMillis();
        JSONObject profile = new JSONObject();
        profile.put("id", id);
        // The default name counts from the current list size, so with two stored profiles the new
        // one is named "Veículo 3".
        profile.put("vehicleName", "Veículo " + (profiles.length() + 1));
        profile.put("ownership", "paid");
        profile.put("powertrain", "combustion");
        profiles.put(profile);
        // The new profile also becomes the active one, and the setup flag is reset to false
        // because no monthly distance is set yet.
        OfferUtils.prefs(activity).edit().putString("vehicleProfiles", profiles.toString()).putString("activeVehicleId", id)
            .putString("vehicleProfile", profile.toString()).putBoolean("vehicleSetupDone", false).apply();
        return id;
      } catch (Exception ignored) {
        return "";
      }
    }
  }

  @JavascriptInterface public boolean saveVehicleProfile(String json) {
    // O id do payload define qual item da lista é substituído e o perfil ativo é gravado no mesmo apply.
    synchronized (OfferUtils.class) {
      try {
        // A null argument is parsed as an empty object, so it still saves a profile, filled in by
        // the steps below.
        JSONObject profile = new JSONObject(json == null ? "{}" : json);
        // Runs on the parsed payload before any id is chosen; parse errors and any exception from
        // here on return false with nothing written.
        BetaHelper.vehicleCosts(profile);
        JSONArray profiles = OfferUtils.loadVehicleProfiles(activity);
        String id = profile.optString("id", "").trim();
        // The id falls back first to the active profile's id, then to a new timestamp id, so a
        // payload without an id edits the active vehicle.
        if (id.isEmpty()) id = OfferUtils.resolveActiveVehicleId(activity, OfferUtils.loadVehicleProfiles(activity));
        if (id.isEmpty()) id = "vehicle-" + System.currentTimeMillis();
        profile.put("id", id);
        // A blank name is filled from vehicleDisplayName using the list size before this save.
        if (profile.optString("vehicleName", "").trim().isEmpty()) profile.put("vehicleName", OfferUtils.vehicleDisplayName(profile, profiles.length()));
        JSONArray next = new JSONArray();
        boolean updated = false;
        // Keeps list order: each entry whose id matches is replaced by the payload, null entries
        // are dropped, and an unmatched payload is appended at the end.
        for (int i = 0; i < profiles.length(); i++) {
          JSONObject item = profiles.optJSONObject(i);
          if (id.equals(OfferUtils.trimmedId(item))) {
            next.put(profile);
            updated = true;
          } else if (item != null) next.put(item);
        }
        if (!updated) next.put(profile);
        // Setup counts as done only when monthlyKm is positive; a missing key reads as 0 and
        // leaves it false.
        boolean setupDone = profile.optDouble("monthlyKm", 0) > 0;
        OfferUtils.prefs(activity).edit().putString("vehicleProfiles", next.toString()).putString("activeVehicleId", id)
            .putString("vehicleProfile", profile.toString()).putBoolean("vehicleSetupDone", setupDone).apply();
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  @JavascriptInterface public boolean selectVehicleProfile(String id) {
    synchronized (OfferUtils.class) {
      // The given id is compared without trimming, so it must equal the stored id exactly as
      // trimmedId reports it.
      if (id == null || id.trim().isEmpty()) return false;
      JSONArray profiles = OfferUtils.loadVehicleProfiles(activity);
      // Only the first matching entry is activated; the profile list itself is not rewritten.
      for (int i = 0; i < profiles.length(); i++) {
        JSONObject profile = profiles.optJSONObject(i);
        if (id.equals(OfferUtils.trimmedId(profile))) {
          boolean setupDone = profile.optDouble("monthlyKm", 0) > 0;
          OfferUtils.prefs(activity).edit().putString("activeVehicleId", id).putString("vehicleProfile", profile.toString())
              .putBoolean("vehicleSetupDone", setupDone).apply();
          return true;
        }
      }
      return false;
    }
  }

  @JavascriptInterface public boolean deleteVehicleProfile(String id) {
    synchronized (OfferUtils.class) {
      JSONArray profiles = OfferUtils.loadVehicleProfiles(activity);
      // Refuses to delete when one profile or none remains, so at least one profile always stays
      // stored.
      if (profiles.length() <= 1 || id == null) return false;
      try {
        JSONArray next = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
          JSONObject profile = profiles.optJSONObject(i);
          if (profile != null && !id.equals(OfferUtils.trimmedId(profile))) next.put(profile);
        }
        // Returns false when no entry was removed or nothing would be left.
        if (next.length() == profiles.length() || next.length() == 0) return false;
        // The first remaining profile becomes active whichever one was active before; deleting A
        // from [A, B, C] activates B.
        JSONObject active = next.optJSONObject(0);
        String activeId = OfferUtils.trimmedId(active);
        boolean setupDone = active != null && active.optDouble("monthlyKm", 0) > 0;
        String activeJson = active == null ? null : active.toString();
        // With no object at index 0, the active profile is stored as an empty object.
        if (activeJson == null) activeJson = "{}";
        OfferUtils.prefs(activity).edit().putString("vehicleProfiles", next.toString()).putString("activeVehicleId", activeId)
            .putString("vehicleProfile", activeJson).putBoolean("vehicleSetupDone", setupDone).apply();
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  @JavascriptInterface public boolean saveCostBasis(String basis) {
    // Anything other than exactly "effective", including null, is stored as "variable".
    String value = "effective".equals(basis) ? "effective" : "variable";
    // commit writes synchronously, so the returned boolean reports whether the write reached
    // storage.
    return OfferUtils.prefs(activity).edit().putString("costBasis", value).commit();
  }

  @JavascriptInterface public boolean setAutoScreenshot(boolean enabled) {
    return OfferUtils.prefs(activity).edit().putBoolean("autoScreenshot", enabled).commit();
  }

  /**
   * The URL is given to MediaActionTask with mode 1 on the UI thread without checks here.
   */
  @JavascriptInterface public void openMap(String url) { activity.runOnUiThread(new MediaActionTask(url, activity, 1)); }

  @JavascriptInterface public void openPlacesAttribution() {
    activity.runOnUiThread(new UiAction(activity, 11));
  }

  @JavascriptInterface public void searchNightlifePlaces(String term, String city, String state, String requestId) {
    GeocodeDispatcher searchWorker = activity.backgroundWorker;
    // Returns with no response at all when no worker exists or it is closed.
    if (searchWorker == null) return;
    ServerResponseHandler responseHandler = new ServerResponseHandler(activity, 2);
    String safeTerm = OfferUtils.trimToEmpty(term);
    String safeCity = OfferUtils.trimToEmpty(city);
    // Locale.ROOT keeps upper-casing independent of the device language, for example Turkish
    // dotted i.
    String safeState = OfferUtils.trimToEmpty(state).toUpperCase(Locale.ROOT);
    String safeRequestId = OfferUtils.trimToEmpty(requestId);
    if (searchWorker.closed) return;
    // Limits: term 3 to 100 characters, city up to 80, state up to 2; city and state may be empty.
    // Errors carry the request id so the page can match them.
    if (safeTerm.length() < 3 || safeTerm.length() > 100 || safeCity.length() > 80 || safeState.length() > 2) {
      responseHandler.onResult(OfferUtils.errorResponse(safeRequestId, "Informe o nome do local, a cidade e a UF corretamente."));
      return;
    }
    // Só uma busca por vez
    if (!searchWorker.busy.compareAndSet(false, true)) {
      responseHandler.onResult(OfferUtils.errorResponse(safeRequestId, "Aguarde a busca atual terminar."));
      return;
    }
    // A fresh flag is created for every search and shared only with its task.
    AtomicBoolean done = new AtomicBoolean();
    try {
      searchWorker.executor.execute(new PlaceSearchTask(searchWorker, safeTerm, safeCity, safeState, safeRequestId, done, responseHandler));
    } catch (RejectedExecutionException e) {
      // The busy flag is cleared here only when execute is rejected; after a successful hand-off
      // it stays set for the task's duration.
      searchWorker.busy.set(false);
      // No error is sent if the worker was closed in the meantime.
      if (!searchWorker.closed) responseHandler.onResult(OfferUtils.errorResponse(safeRequestId, "Tente buscar novamente."));
    }
  }

  @JavascriptInterface public String addNightlifePlace(String json) {
    // Null input or input over 4000 characters is rejected before parsing; malformed JSON lands in
    // the catch and gets the fixed save error.
    try { if (json == null || json.length() > 4000) return "{\"ok\":false,\"error\":\"Dados do local inválidos.\"}"; return NightlifePlaces.addPlace(activity, new JSONObject(json)).toString(); }
    catch (Exception ignored) { return "{\"ok\":false,\"error\":\"Não foi possível salvar o local.\"}"; }
  }

  @JavascriptInterface public String updateNightlifePlace(String id, String json) {
    // Same as addNightlifePlace, but also needs a non-empty id and reports an update error.
    try { if (id == null || id.isEmpty() || json == null || json.length() > 4000) return "{\"ok\":false,\"error\":\"Dados do local inválidos.\"}"; return NightlifePlaces.updatePlace(activity, id, new JSONObject(json)).toString(); }
    catch (Exception ignored) { return "{\"ok\":false,\"error\":\"Não foi possível atualizar o local.\"}"; }
  }

  @JavascriptInterface public boolean removeNightlifePlace(String id) {
    String placeId = id == null ? "" : id;
    synchronized (NightlifePlaces.class) {
      // A null id becomes empty and returns false inside the lock without loading anything.
      if (placeId.isEmpty()) return false;
      JSONArray places = NightlifePlaces.loadPlaces(activity);
      JSONArray next = new JSONArray();
      for (int i = 0; i < places.length(); i++) {
        JSONObject place = places.optJSONObject(i);
        if (place != null && !placeId.equals(place.optString("id"))) next.put(place);
      }
      // The short-circuit skips the commit when no entry matched, so removed is true only when
      // something was dropped and the write succeeded.
      boolean removed = next.length() != places.length()
          && OfferUtils.prefs(activity).edit().putString("nightlifePlaces", next.toString()).commit();
      // The zone cache is cleared only after a successful removal.
      if (removed) BetaHelper.clearZoneCache(activity);
      return removed;
    }
  }

  /**
   * Not exposed to JavaScript; runs UiAction 9 on the UI thread only when authorized, otherwise
   * sends the same betaAuthResult event as toggle.
   */
  public void requestBetaAuth() {
    if (!BetaHelper.isAuthorized(activity)) {
      try {
        JSONObject payload = new JSONObject();
        payload.put("ok", false);
        payload.put("authorized", false);
        payload.put("message", "Faça login para acessar o beta.");
        activity.sendEvent("betaAuthResult", payload);
      } catch (JSONException ignored) {
      }
      return;
    }
    activity.runOnUiThread(new UiAction(activity, 9));
  }

  @JavascriptInterface public void betaLogin(String username, String password) {
    ServerResponseHandler responseHandler = new ServerResponseHandler(activity, 4);
    String normalizedUser = username == null ? "" : username.trim();
    String normalizedPassword = password == null ? "" : password;
    // The username is trimmed and must have at least 2 characters; the password is not trimmed and
    // needs at least 4, so spaces count toward it.
    if (normalizedUser.length() < 2 || normalizedPassword.length() < 4) {
      JSONObject payload = new JSONObject();
      try {
        payload.put("ok", false);
        payload.put("authorized", false);
        payload.put("message", "Informe usuário e senha.");
      } catch (JSONException ignored) {
      }
      // The validation failure is posted to the main looper rather than passed to the handler on
      // the JavaScript thread.
      new Handler(Looper.getMainLooper()).post(new PostedTask(19, responseHandler, payload));
      return;
    }
    Context appContext = activity.getApplicationContext();
    // Only the application context reaches the login thread.
    new Thread(new TaskRunner(appContext, normalizedUser, normalizedPassword, responseHandler, 6), "evo-beta-login").start();
  }

  @JavascriptInterface public void betaLogout() {
    ServerResponseHandler responseHandler = new ServerResponseHandler(activity, 5);
    Context appContext = activity.getApplicationContext();
    // The token is read before access is denied locally, so the server request below still has it
    // while the local session is already closed.
    String token = BetaHelper.loadToken(appContext);
    BetaHelper.denyAccess(appContext, "Sessão encerrada.");
    // With no stored token, a result is posted at once and no thread is started.
    if (token.isEmpty()) {
      BetaHelper.postResult(responseHandler, BetaHelper.authResponse(true, false, "Sessão encerrada."));
      return;
    }
    new Thread(new TaskRunnable(appContext, token, responseHandler, 8), "evo-beta-logout").start();
  }

  @JavascriptInterface public void demo() {
    // Ignored without any reply when not authorized.
    if (!BetaHelper.isAuthorized(activity)) return;
    activity.runOnUiThread(new UiAction(activity, 8));
  }

  @JavascriptInterface public String dashcamRecordings() {
    return DashcamStorage.listRecordings(activity).toString();
  }

  @JavascriptInterface public boolean deleteDashcamRecording(String uri) {
    return DashcamStorage.deleteMediaUri(activity, uri != null && uri.startsWith("content://media/") ? Uri.parse(uri) : null);
  }

  @JavascriptInterface public boolean protectDashcamRecording(String uri, boolean protect) {
    Uri parsed = uri != null && uri.startsWith("content://media/") ? Uri.parse(uri) : null;
    // Requires a MediaStore URI that DashcamStorage recognizes as dashcam media; otherwise nothing
    // is moved.
    if (parsed == null || !DashcamStorage.isDashcamMedia(activity, parsed)) return false;
    try {
      // On Android 10 and later the item is moved by changing RELATIVE_PATH: it is marked pending
      // first, then the new folder and pending 0 are set in one update. The result is true only if
      // that second update changed a row.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues pending = new ContentValues();
        pending.put(MediaStore.MediaColumns.IS_PENDING, 1);
        activity.getContentResolver().update(parsed, pending, null, null);
        ContentValues target = new ContentValues();
        target.put(MediaStore.MediaColumns.RELATIVE_PATH, protect ? DashcamStorage.protectedPath : DashcamStorage.dashcamPath);
        target.put(MediaStore.MediaColumns.IS_PENDING, 0);
        return activity.getContentResolver().update(parsed, target, null, null) > 0;
      }
      String path;
      // On older versions the file path comes from the DATA column; a missing row or null cursor
      // gives an empty path and returns false.
      try (Cursor c = activity.getContentResolver().query(parsed, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
        path = c != null && c.moveToFirst() ? c.getString(0) : "";
      }
      if (path.isEmpty()) return false;
      File source = new File(path);
      // The destination is a subfolder of the public Movies directory, chosen by protect, and the
      // file keeps its name.
      File destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), protect ? "Evo Driver/Protegidos" : "Evo Driver/Dashcam");
      if (!destinationDir.exists() && !destinationDir.mkdirs()) return false;
      File destination = new File(destinationDir, source.getName());
      // If renameTo fails, for example across file systems, false is returned and nothing else
      // changes.
      if (!source.renameTo(destination)) return false;
      // The scanner broadcast registers the file at its new path before the old MediaStore row is
      // deleted; the delete result is ignored once the rename succeeded.
      activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destination)));
      activity.getContentResolver().delete(parsed, null, null);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  @JavascriptInterface public void loadDashcamRecordings(String resultId) {
    // The result id is passed through to MediaActionTask with mode 2, run on the UI thread.
    activity.runOnUiThread(new MediaActionTask(activity, resultId, 2));
  }

  /**
   * These three hand their string to MediaActionTask on the UI thread with modes 3, 0 and 4; the
   * two constructor orders take the string first or the activity first.
   */
  @JavascriptInterface public void openDashcamRecording(String uri) { activity.runOnUiThread(new MediaActionTask(uri, activity, 3)); }
  @JavascriptInterface public void requestDeleteDashcamRecording(String uri) { activity.runOnUiThread(new MediaActionTask(activity, uri, 0)); }
  @JavascriptInterface public void openScreenshot(String path) { activity.runOnUiThread(new MediaActionTask(path, activity, 4)); }

  /**
   * This and the next three methods only schedule a UiAction with a fixed code on the UI thread;
   * they check nothing and return nothing.
   */
  @JavascriptInterface public void clear() { activity.runOnUiThread(new UiAction(activity, 12)); }

  @JavascriptInterface public void requestState() { activity.runOnUiThread(new UiAction(activity, 7)); }

  @JavascriptInterface public void dashboardReady() { activity.runOnUiThread(new UiAction(activity, 3)); }

  @JavascriptInterface public void positionPopup() { activity.runOnUiThread(new UiAction(activity, 10)); }

  @JavascriptInterface public boolean savePopupDuration(int seconds) {
    // Uses the same 3 to 12 bound as save. apply writes asynchronously, so true is returned before
    // the value reaches disk.
    if (seconds < 3 || seconds > 12) return false;
    OfferUtils.prefs(activity).edit().putInt("seconds", seconds).apply();
    return true;
  }

  @JavascriptInterface public boolean savePopup(int size, String position, int x, int y) {
    // Size must be 75 to 125 and position one of the four listed names; null or any other name
    // returns false.
    if (size < 75 || size > 125 || (!"top".equals(position) && !"center".equals(position) && !"bottom".equals(position) && !"custom".equals(position))) return false;
    SharedPreferences.Editor editor = OfferUtils.prefs(activity).edit().putInt("popupSize", size).putString("popupPosition", position);
    if (!"custom".equals(position)) {
      // x and y are checked and stored only for non-custom positions; out-of-range values return
      // false before apply, so size and position are not stored either.
      if (x < 0 || x > 100 || y < 0 || y > 100) return false;
      editor.putInt("popupX", x).putInt("popupY", y);
    }
    editor.apply();
    // Runs after apply, so the UI-thread action sees the new values when it reads them from the
    // same preferences.
    activity.runOnUiThread(new PopupAction(2));
    return true;
  }

  @JavascriptInterface public boolean savePopupPreset(String preset) {
    boolean valid = "compact".equals(preset) || "balanced".equals(preset) || "complete".equals(preset) || "custom".equals(preset);
    // An unknown or null preset is stored as "custom" instead of being rejected.
    if (!valid) preset = "custom";
    return OfferUtils.prefs(activity).edit().putString("popupPreset", preset).commit();
  }

  @JavascriptInterface public boolean savePopupFields(String fields) {
    String source = fields == null ? "" : fields;
    // Split with limit -1 keeps trailing empty parts, and the loop below removes them, leaving
    // inner blanks for normalizePopupFields; "a,,b,," becomes [a, "", b]. Null or empty input
    // leaves nothing and returns false.
    List<String> parts = Arrays.asList(source.split(",", -1));
    int end = parts.size();
    while (end > 0 && parts.get(end - 1).isEmpty()) end--;
    List<String> normalized = BetaHelper.normalizePopupFields(parts.subList(0, end));
    if (normalized.isEmpty()) return false;
    OfferUtils.prefs(activity).edit().putString("popupFields", BetaHelper.joinFields(normalized))
        .putInt("popupFieldsSchema", 4).apply();
    activity.runOnUiThread(new PopupAction(3));
    return true;
  }

  @JavascriptInterface public boolean setAssistantEnabled(boolean enabled) {
    // The running service is refreshed only when the commit succeeded.
    boolean saved = OfferUtils.prefs(activity).edit().putBoolean("assistantEnabled", enabled).commit();
    if (saved && TripService.instance != null) {
      // The static is copied into a local and checked again, so the call cannot hit null if the
      // instance is cleared between the check and the call.
      TripService service = TripService.instance;
      if (service != null) service.refreshAssistant();
    }
    return saved;
  }

  @JavascriptInterface public void addZone(String address, String type) {
    String query = address == null ? "" : address.trim();
    // A null or blank type defaults to "risk".
    String zoneType = type == null || type.trim().isEmpty() ? "risk" : type.trim();
    // Addresses shorter than 3 characters after trimming are rejected through a riskZoneResult
    // event.
    if (query.length() < 3) { reportRiskZoneError("Digite um CEP ou endereço válido."); return; }
    // Geocoding runs on a new named thread, which also receives this bridge.
    new Thread(new TaskRunner(this, activity, query, zoneType, 7), "evo-driver-geocoder").start();
  }

  /**
   * Public so that other code can report errors; if building the JSON fails, no event is sent.
   */
  public void reportRiskZoneError(String message) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("ok", false);
      payload.put("error", message);
      activity.sendEvent("riskZoneResult", payload);
    } catch (JSONException ignored) {
    }
  }

  @JavascriptInterface public void removeRiskZone(String id) {
    // A null id becomes empty and the list is still loaded and rewritten.
    String zoneId = id == null ? "" : id;
    synchronized (RiskZoneStore.class) {
      JSONArray zones = RiskZoneStore.loadZones(activity);
      JSONArray next = new JSONArray();
      boolean removedUserZone = false;
      // Every zone with the id is dropped, along with null entries, and the list is written back
      // even when nothing matched.
      for (int i = 0; i < zones.length(); i++) {
        JSONObject zone = zones.optJSONObject(i);
        if (zone == null) continue;
        if (zoneId.equals(zone.optString("id"))) {
          // Só a remoção de zonas que não são oficiais dispara a notificação
          if (!"official".equals(zone.optString("source", "user"))) removedUserZone = true;
        } else next.put(zone);
      }
      OfferUtils.prefs(activity).edit().putString("riskZones", next.toString()).apply();
      if (removedUserZone) BetaHelper.clearZoneCache(activity);
    }
  }

  @JavascriptInterface public void exportRiskZones() {
    // Export and import each schedule a fixed UiAction on the UI thread.
    activity.runOnUiThread(new UiAction(activity, 5));
  }

  @JavascriptInterface public void importRiskZones() {
    activity.runOnUiThread(new UiAction(activity, 6));
  }

  @JavascriptInterface public void downloadOfficialZones() {
    // The unauthorized reply from the activity goes out as a riskServerResult event.
    if (!BetaHelper.isAuthorized(activity)) {
      try {
        JSONObject payload = new JSONObject();
        payload.put("ok", false);
        payload.put("message", "Faça login para sincronizar as zonas.");
        activity.sendEvent("riskServerResult", payload);
      } catch (JSONException ignored) {}
      return;
    }
    ServerResponseHandler handler = new ServerResponseHandler(activity, 3);
    Context appContext = activity.getApplicationContext();
    // A second check with the application context answers through the handler, posted to the main
    // looper.
    if (!BetaHelper.isAuthorized(appContext)) {
      JSONObject payload = new JSONObject();
      try {
        payload.put("ok", false);
        payload.put("authorized", false);
        payload.put("message", "Login beta necessário.");
      } catch (JSONException ignored) {
      }
      new Handler(Looper.getMainLooper()).post(new PostedTask(19, handler, payload));
      return;
    }
    // The stored token goes to a named download thread with code 9.
    new Thread(new TaskRunnable(appContext, BetaHelper.loadToken(appContext), handler, 9), "evo-zone-download").start();
  }

  @JavascriptInterface public void requestBatteryOptimizationExemption() {
    // Both methods schedule a fixed UiAction code on the UI thread.
    activity.runOnUiThread(new UiAction(activity, 4));
  }

  @JavascriptInterface public void installRequiredUpdate() {
    activity.runOnUiThread(new UiAction(activity, 2));
  }

  @JavascriptInterface public boolean saveDashcamConfig(int segment, int retention, int resolution) {
    // Indexes must be 0 to 4 for segment and retention and 0 to 2 for resolution; the
    // short-circuit skips the commit when any is out of range.
    boolean ranges = segment >= 0 && segment < 5 && retention >= 0 && retention < 5 && resolution >= 0 && resolution < 3;
    boolean saved = ranges && OfferUtils.prefs(activity).edit().putInt("dashcamSegmentIndex", segment)
        .putInt("dashcamRetentionIndex", retention).putInt("dashcamResolutionIndex", resolution).commit();
    // A restart intent is sent only when the save worked, the dashcam is enabled and the service
    // reports it is running; startForegroundService needs Android 8.0 or later.
    if (saved && BetaHelper.isDashcamEnabled(activity) && DashcamService.running) {
      Context serviceContext = activity;
      if (BetaHelper.isDashcamEnabled(serviceContext)) {
        Intent intent = new Intent(serviceContext, DashcamService.class).setAction("br.com.zalnevel.driver.DASHCAM_RESTART");
        serviceContext.startForegroundService(intent);
      }
    }
    return saved;
  }

  @JavascriptInterface public void setDashcamEnabled(boolean enabled) {
    // Turning the dashcam on or off is left to DashcamToggleAction on the UI thread; nothing is
    // returned to the page.
    activity.runOnUiThread(new DashcamToggleAction(enabled, activity));
  }
}
