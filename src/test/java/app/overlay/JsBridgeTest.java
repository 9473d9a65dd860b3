/*
 * Drives the JavaScript interface that MainActivity registers on its WebView under the name
 * "Driver", calling it as the page does on a fully set-up activity. Results are checked three
 * ways: return values and the JSON from state(); script the activity evaluates in the WebView,
 * picked up by event(); and side effects, such as dialogs from ShadowAlertDialog and intents from
 * nextActivity(). Geocoder answers come from the ZoneGeocoder shadow only where a test opts in
 * with @Config. Many tests build on state left by earlier calls in the same test, so the order of
 * calls matters.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.Settings;
import br.com.zalnevel.driver.DashcamServiceTest;
import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The page's Driver bridge, called as the page calls it, on a started dashboard. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
   /**
    * Set up afresh before each test. The bridge is the instance the WebView exposes, so its calls
    * act on this activity.
    */
   private MainActivity activity;
   private JsBridge bridge;
   private SharedPreferences prefs;

   @Before
   public void start() {
      // setup() takes the activity through create, start and resume, so the WebView and its bridge
      // exist before any call.
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Driver");
      prefs = OfferUtils.prefs(activity);
      // The field is static, so it must be reset here; otherwise the addresses one test installs
      // would answer the next test's lookups.
      ZoneGeocoder.answer = Collections.emptyList();
   }

   /** Answers every Geocoder with {@code answer}; Robolectric's own shadow keeps one list per instance. */
   @Implements(Geocoder.class)
   public static class ZoneGeocoder {
      /**
       * Shared by every Geocoder instance while a test runs.
       */
      static List<Address> answer;

      @Implementation
      protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
         // Answers at once on the calling thread and honors max: for example, max 1 over two
         // addresses returns only the first.
         listener.onGeocode(answer.subList(0, Math.min(max, answer.size())));
      }
   }

   /** Waits (background threads included) for the last page event to be {@code name}. */
   private JSONObject event(String name) throws Exception {
      // Matches script of the form window.name&&name(json), the form in which the activity
      // notifies the page.
      String prefix = "window." + name + "&&" + name + "(";
      String js = null;
      // Polls up to 250 times with 20 ms sleeps, about 5 s in all, because some results are
      // produced on background threads and only then posted to the main looper.
      for (int i = 0; i < 250; i++) {
         ShadowLooper.idleMainLooper();
         js = shadowOf(activity.webView).getLastEvaluatedJavascript();
         if (js != null && js.startsWith(prefix)) {
            // Overwrites the last evaluated script, so that a later event() call for the same name
            // waits for a new notification instead of matching this one again.
            activity.webView.evaluateJavascript("read", null);
            // Strips the prefix and the closing parenthesis, leaving the JSON argument.
            return new JSONObject(js.substring(prefix.length(), js.length() - 1));
         }
         Thread.sleep(20);
      }
      throw new AssertionError("no " + name + ", last: " + js);
   }

   private JSONObject state() throws Exception {
      // Re-reads the bridge's state JSON on every call, so it reflects every change made so far.
      return new JSONObject(bridge.state());
   }

   private Intent nextActivity() {
      // Runs pending main-thread work first. It returns null when no activity was started, which
      // several tests assert.
      ShadowLooper.idleMainLooper();
      return shadowOf(activity).getNextStartedActivity();
   }

   /**
    * The seven thresholds are saved as one set. The first call is accepted, and each later call
    * breaks one value, so the whole set is refused.
    */
   @Test
   public void thresholdsAreSavedOnlyWhenAllAreInRange() throws Exception {
      bridge.save(1.5, 40, 2, 60, 4.5, 4.8, 8);
      JSONObject state = state();
      assertEquals(1.5, state.getDouble("minKm"), 0);
      assertEquals(60, state.getDouble("goodHour"), 0);
      assertEquals(8, state.getInt("seconds"));
      // The refused sets are: goodKm 1.2, 13 seconds, a NaN minimum, and a fifth value of 4.9
      // above the sixth of 4.8. All but the 13-second call pass 9 seconds, so seconds staying at 8
      // shows that none of them was stored.
      bridge.save(1.5, 40, 1.2, 60, 4.5, 4.8, 9);
      bridge.save(1.5, 40, 2, 60, 4.5, 4.8, 13);
      bridge.save(Double.NaN, 40, 2, 60, 4.5, 4.8, 9);
      bridge.save(1.5, 40, 2, 60, 4.9, 4.8, 9);
      assertEquals(8, state().getInt("seconds"));
      assertEquals(2, state().getDouble("goodKm"), 0);
   }

   @Test
   public void vehicleProfilesAndCostBasis() throws Exception {
      // A new profile gets an id starting with "vehicle-".
      String first = bridge.addVehicleProfile();
      assertTrue(first.startsWith("vehicle-"));
      // Only the new profile is kept; the last one can never be deleted.
      JSONArray profiles = state().getJSONArray("vehicleProfiles");
      // Each profile other than the new one is deleted; deleting the new one fails.
      for (int i = 0; i < profiles.length(); i++) {
         String id = profiles.getJSONObject(i).getString("id");
         assertEquals(!id.equals(first), bridge.deleteVehicleProfile(id));
      }
      assertFalse(bridge.deleteVehicleProfile(first));
      // Worked number: fuel at 6 and 12 km per liter gives 0.5 per km as propulsionPerKm. Saving
      // the profile marks the vehicle setup as done.
      assertTrue(bridge.saveVehicleProfile(new JSONObject().put("id", first).put("vehicleName", "Onix").put("monthlyKm", 3000)
            .put("fuelPrice", 6).put("kmPerLiter", 12).toString()));
      JSONObject state = state();
      assertTrue(state.getBoolean("vehicleSetupDone"));
      assertEquals(0.5, state.getJSONObject("operationCost").getDouble("propulsionPerKm"), 0.001);
      // Keeps the second addVehicleProfile call at a later millisecond than the first.
      Thread.sleep(2);
      String second = bridge.addVehicleProfile();
      // Adding a profile makes it active, and because it has not been saved, the setup shows as
      // not done.
      assertEquals(second, state().getString("activeVehicleId"));
      assertFalse(state().getBoolean("vehicleSetupDone"));
      // Ids are matched exactly: a leading space makes the selection fail.
      assertFalse(bridge.selectVehicleProfile(" " + first));
      assertTrue(bridge.selectVehicleProfile(first));
      assertTrue(state().getBoolean("vehicleSetupDone"));
      // Deleting a profile that is not active leaves the active one in place.
      assertTrue(bridge.deleteVehicleProfile(first));
      assertEquals(second, state().getString("activeVehicleId"));
      assertEquals(1, state().getJSONArray("vehicleProfiles").length());
      assertTrue(bridge.saveCostBasis("effective"));
      assertEquals("effective", state().getString("costBasis"));
      // An unknown basis is still accepted, but it is stored as "variable".
      assertTrue(bridge.saveCostBasis("anything"));
      assertEquals("variable", state().getString("costBasis"));
   }

   @Test
   public void popupSettingsValidateAndStore() throws Exception {
      // A duration of 2 is refused, while 12 is kept.
      assertFalse(bridge.savePopupDuration(2));
      assertTrue(bridge.savePopupDuration(12));
      // Refused in turn: size 130, position "left", and a fourth argument of 101. The size
      // therefore stays at 100.
      assertFalse(bridge.savePopup(130, "top", 0, 0));
      assertFalse(bridge.savePopup(100, "left", 0, 0));
      assertFalse(bridge.savePopup(100, "top", 0, 101));
      assertEquals(100, state().getInt("popupSize"));
      // A custom position with the coordinates 500 and -3 is accepted, yet this call writes no
      // popupX preference.
      assertTrue(bridge.savePopup(90, "custom", 500, -3));
      assertEquals("custom", state().getString("popupPosition"));
      assertFalse(prefs.contains("popupX"));
      // The unknown name, the empty name and the repeated perKm are dropped, keeping the order of
      // first appearance: perKm, then alerts.
      assertTrue(bridge.savePopupFields("perKm,bogus,,alerts,perKm"));
      assertEquals("[\"perKm\",\"alerts\"]", state().getJSONArray("popupFields").toString());
      // An unknown preset name is accepted but reported as "custom".
      assertTrue(bridge.savePopupPreset("nonsense"));
      assertEquals("custom", state().getString("popupPreset"));
      assertTrue(bridge.setAssistantEnabled(false));
      assertFalse(state().getBoolean("assistantEnabled"));
      assertTrue(bridge.setAutoScreenshot(true));
      assertTrue(state().getBoolean("autoScreenshot"));
   }

   /**
    * Without a beta login, every gated action must answer with a refusal and leave reading off.
    */
   @Test
   public void gatedJobsRefuseWithoutBetaLogin() throws Exception {
      bridge.toggle();
      JSONObject auth = event("betaAuthResult");
      assertFalse(auth.getBoolean("authorized"));
      assertEquals("Faça login para acessar o beta.", auth.getString("message"));
      assertFalse(state().getBoolean("enabled"));
      // After demo and the zone download, no alert dialog has been shown, and the download answers
      // through riskServerResult.
      bridge.demo();
      bridge.downloadOfficialZones();
      assertEquals("Faça login para sincronizar as zonas.", event("riskServerResult").getString("message"));
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      // The padded user name with this password is refused with the prompt for both fields.
      bridge.betaLogin(" a ", "secret");
      assertEquals("Informe usuário e senha.", event("betaAuthResult").getString("message"));
      // Logout succeeds even though no session is open.
      bridge.betaLogout();
      JSONObject out = event("betaAuthResult");
      assertTrue(out.getBoolean("ok"));
      assertEquals("Sessão encerrada.", out.getString("message"));
      assertFalse(state().getJSONObject("betaAuth").getBoolean("authorized"));
      // Each search answer echoes the caller's requestId. The two-letter query also gets an answer
      // under its own id.
      bridge.searchNightlifePlaces("Club Aurora", "Florianópolis", "sc", "q1");
      JSONObject search = event("nightlifeSearchResult");
      assertEquals("q1", search.getString("requestId"));
      assertEquals("login_required", search.getString("code"));
      bridge.searchNightlifePlaces("ab", "", "", "q2");
      assertEquals("q2", event("nightlifeSearchResult").getString("requestId"));
   }

   @Test
   public void readingSwitchGoesThroughConsent() throws Exception {
      // Opening settings starts the system's accessibility settings screen.
      bridge.settings();
      assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
      // After TestKeyStore.login, the first switch-on shows the blocking legal notice and leaves
      // reading off until the positive button is clicked.
      TestKeyStore.login(activity);
      bridge.toggle();
      ShadowLooper.idleMainLooper();
      assertTrue(MainActivity.showBlockingLegalNotice);
      assertFalse(state().getBoolean("enabled"));
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      // Accepting clears the notice flag and turns reading on.
      assertFalse(MainActivity.showBlockingLegalNotice);
      assertTrue(state().getBoolean("enabled"));
      // Without the reading service connected, its settings are opened.
      assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
      // A second toggle switches reading off.
      bridge.toggle();
      ShadowLooper.idleMainLooper();
      assertFalse(state().getBoolean("enabled"));

      // With the service connected and the dashboard in front, switching on again (consent given)
      // leaves the service waiting for offers.
      ServiceController<TripService> service = Robolectric.buildService(TripService.class).create();
      // onServiceConnected is protected on an accessibility service, so it is invoked through
      // reflection to mimic the system connecting the service. Right after it, the status reports
      // reading as off.
      ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
      assertEquals("Leitura de ofertas desativada", prefs.getString("status", ""));
      // With consent already given, toggling turns reading on at once, and the connected service
      // reports that it is waiting for offers.
      bridge.toggle();
      ShadowLooper.idleMainLooper();
      assertTrue(state().getBoolean("enabled"));
      assertEquals("Aguardando Uber, 99, inDrive ou Urbano Norte", prefs.getString("status", ""));
      // Destroys the service so it does not outlive this test.
      service.destroy();
   }

   @Test
   public void clearHistoryAsksFirst() throws Exception {
      // Inserts one offer straight into the history database so the list has an entry to clear.
      OfferHistoryDb.dbUtils.getInstance(activity).insertOffer(new JSONObject().put("id", 1).put("time", System.currentTimeMillis())
            .put("fare", 20).put("km", 8).put("minutes", 15));
      assertEquals(1, state().getJSONArray("history").length());
      // clear() only opens a confirmation; the history stays until the positive button is clicked.
      bridge.clear();
      ShadowLooper.idleMainLooper();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(1, state().getJSONArray("history").length());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals(0, state().getJSONArray("history").length());
   }

   @Test
   public void positionPopupWithoutReaderExplains() {
      // With no reader service connected, positioning the popup explains why in a dialog titled
      // "Leitor desconectado".
      bridge.positionPopup();
      ShadowLooper.idleMainLooper();
      assertEquals("Leitor desconectado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
   }

   private static Address augusta() {
      // Built like a geocoder result: Brazilian locale and country code, street, full address
      // line, city, the state's full name and the postal code.
      Address address = new Address(new Locale("pt", "BR"));
      address.setCountryCode("BR");
      address.setThoroughfare("Rua Augusta");
      address.setAddressLine(0, "Rua Augusta, 1500 - Consolação, São Paulo - SP, 01310-100, Brasil");
      address.setLocality("São Paulo");
      address.setAdminArea("São Paulo");
      address.setPostalCode("01310-100");
      return address;
   }

   private static RideOffer offerFrom(String pickup) {
      // Only the pickup varies. Fare, distance, time, drop-off and app name are fixed, so a match
      // depends on the pickup alone.
      return new RideOffer(20, 8, 15, false, false, pickup, "Av. Paulista, 900 - Bela Vista, São Paulo - SP", Collections.emptyList(), "", 4.9, -1, "", "Uber Driver");
   }

   @Test
   @Config(shadows = ZoneGeocoder.class)
   public void riskZoneFromTypedAddressAlertsOffersAtThatNumber() throws Exception {
      // A two-letter input is refused as invalid.
      bridge.addZone("ab", "risk");
      assertEquals("Digite um CEP ou endereço válido.", event("riskZoneResult").getString("error"));
      ZoneGeocoder.answer = Arrays.asList(augusta());
      // A null kind is accepted. The zone takes its city, state and postal code from the geocoded
      // address, with the state name São Paulo stored as SP.
      bridge.addZone("Rua Augusta, 1500, São Paulo", null);
      JSONObject added = event("riskZoneResult");
      assertTrue(added.getBoolean("ok"));
      JSONObject zone = added.getJSONObject("zone");
      assertEquals("São Paulo", zone.getString("city"));
      assertEquals("SP", zone.getString("state"));
      assertEquals("01310-100", zone.getString("postalCode"));
      // The same street and number written without commas is recognized as the zone already
      // stored.
      bridge.addZone("Rua Augusta 1500", "risk");
      assertEquals("Esta zona já está cadastrada.", event("riskZoneResult").getString("error"));

      // Matching allows the "R." abbreviation and reports a hit on the pickup as ORIGEM. A
      // different number (1200) does not match, and neither does a street whose name only begins
      // the same way (Augustinha).
      RiskInfo hit = RiskZoneStore.findMatch(activity, offerFrom("R. Augusta, 1500 - Consolação, São Paulo - SP"));
      assertTrue(hit.risk);
      assertEquals("ORIGEM", hit.riskKind);
      assertFalse(RiskZoneStore.findMatch(activity, offerFrom("Rua Augusta, 1200 - Consolação, São Paulo - SP")).isFound());
      assertFalse(RiskZoneStore.findMatch(activity, offerFrom("Rua Augustinha, 1500 - São Paulo - SP")).isFound());

      // Removing the zone empties the list and stops the address that matched before from
      // matching.
      bridge.removeRiskZone(zone.getString("id"));
      assertEquals(0, state().getJSONArray("riskZones").length());
      assertFalse(RiskZoneStore.findMatch(activity, offerFrom("Rua Augusta, 1500 - Consolação, São Paulo - SP")).isFound());
   }

   @Test
   public void zoneLookupFindingNothingReportsIt() throws Exception {
      // Without the ZoneGeocoder shadow, the lookup finds nothing, which is reported as address
      // not found.
      bridge.addZone("01310-100", "bad_road");
      assertEquals("Endereço não encontrado. Confira o CEP ou o endereço.", event("riskZoneResult").getString("error"));
      // An unknown zone kind such as parking is rejected with its own message.
      bridge.addZone("Rua Augusta", "parking");
      assertEquals("Tipo de zona inválido.", event("riskZoneResult").getString("error"));
   }

   @Test
   public void nightlifePlacesAreKeptAndMatchedOnRoutes() throws Exception {
      // The number "12a" is stored upper-cased as 12A, and the state "sc" is accepted. The alias
      // is later matched as a name.
      JSONObject place = new JSONObject().put("type", "nightlife_club").put("name", "Club Aurora").put("street", "Rua Chile")
            .put("number", "12a").put("city", "Florianópolis").put("state", "sc").put("aliases", new JSONArray().put("Aurora Hall"));
      JSONObject added = new JSONObject(bridge.addNightlifePlace(place.toString()));
      assertTrue(added.getBoolean("ok"));
      String id = added.getJSONObject("place").getString("id");
      assertEquals("12A", added.getJSONObject("place").getString("number"));
      // A second place at the same address is refused even under another name, and an unknown UF
      // such as XX is rejected.
      assertFalse(new JSONObject(bridge.addNightlifePlace(place.put("name", "Outro").toString())).getBoolean("ok"));
      assertEquals("Informe uma UF válida, como SC.",
            new JSONObject(bridge.addNightlifePlace(new JSONObject(place.toString()).put("state", "XX").toString())).getString("error"));

      // A pickup at the stored street and number matches by address as ORIGEM, and the alias in
      // the drop-off matches by name as DESTINO.
      JSONArray byAddress = NightlifePlaces.findPlaces(activity, "Rua Chile, 12A - Centro, Florianópolis - SC", "", null);
      assertEquals("address", byAddress.getJSONObject(0).getString("matchedBy"));
      assertEquals("ORIGEM", byAddress.getJSONObject(0).getString("kind"));
      JSONArray byAlias = NightlifePlaces.findPlaces(activity, "", "Aurora Hall, Florianópolis - SC", null);
      assertEquals("name", byAlias.getJSONObject(0).getString("matchedBy"));
      assertEquals("DESTINO", byAlias.getJSONObject(0).getString("kind"));
      // Nothing matches for the alias in another city or for number 14 on the same street.
      assertEquals(0, NightlifePlaces.findPlaces(activity, "Aurora Hall, Curitiba - PR", "Rua Chile, 14 - Florianópolis - SC", null).length());

      // Updating works only for an existing id; removing succeeds once and then fails.
      assertTrue(new JSONObject(bridge.updateNightlifePlace(id, place.put("name", "Aurora").toString())).getBoolean("ok"));
      assertFalse(new JSONObject(bridge.updateNightlifePlace("gone", place.toString())).getBoolean("ok"));
      assertTrue(bridge.removeNightlifePlace(id));
      assertFalse(bridge.removeNightlifePlace(id));
   }

   @Test
   public void officialCatalogueIsMergedAndPruned() throws Exception {
      JSONObject club = new JSONObject().put("type", "nightlife_club").put("name", "Club Aurora").put("street", "Rua Chile")
            .put("number", "12").put("city", "Florianópolis").put("state", "SC");
      JSONObject zone = new JSONObject().put("type", "risk").put("street", "Rua Augusta").put("label", "Rua Augusta, 1500 - São Paulo - SP")
            .put("city", "São Paulo").put("state", "SP");
      // Kind 3 of ServerResponseHandler handles the official places sync. Here both the club and
      // the risk entry count as new.
      new ServerResponseHandler(activity, 3).onResult(new JSONObject().put("ok", true).put("places", new JSONArray().put(club).put(zone)));
      JSONObject result = event("riskServerResult");
      assertEquals("Locais oficiais sincronizados: 2 novo(s), 0 atualizado(s), 0 removido(s).", result.getString("message"));
      // Synced places are marked with source "official".
      assertEquals("official", state().getJSONArray("nightlifePlaces").getJSONObject(0).getString("source"));
      // A second sync without the club removes it, while the unchanged zone counts as neither new
      // nor updated.
      new ServerResponseHandler(activity, 3).onResult(new JSONObject().put("ok", true).put("places", new JSONArray().put(zone)));
      assertEquals("Locais oficiais sincronizados: 0 novo(s), 0 atualizado(s), 1 removido(s).", event("riskServerResult").getString("message"));
      assertEquals(0, state().getJSONArray("nightlifePlaces").length());
      // A revoked-access reply is passed through as the sync message.
      new ServerResponseHandler(activity, 3).onResult(BetaHelper.authResponse(false, false, "Acesso beta revogado."));
      assertEquals("Acesso beta revogado.", event("riskServerResult").getString("message"));
   }

   // List (newest first, pending hidden), protect/unprotect, and delete through the page's bridge.
   @Test
   public void recordingsAreListedProtectedAndDeleted() throws Exception {
      // With no clips the list is empty, and opening an unknown recording starts no activity.
      assertEquals("[]", bridge.dashcamRecordings());
      bridge.openDashcamRecording("content://media/external/video/media/1");
      assertNull(nextActivity());
      DashcamServiceTest.insertClip(activity, "EvoDriver_20240101_000000.mp4", DashcamStorage.dashcamPath, 3, 0);
      Uri newest = DashcamServiceTest.insertClip(activity, "EvoDriver_20240102_000000.mp4", DashcamStorage.dashcamPath, 1, 0);
      DashcamServiceTest.insertClip(activity, "EvoDriver_20240103_000000.mp4", DashcamStorage.dashcamPath, 0, 1);
      Uri other = DashcamServiceTest.insertClip(activity, "Other.mp4", "Movies/", 0, 0);
      // The load answers asynchronously with the caller's requestId. The list holds two entries,
      // newest first: the clip saved under Movies/ is left out, and so is one of the three dashcam
      // clips.
      bridge.loadDashcamRecordings("r7");
      JSONObject loaded = event("dashcamRecordingsResult");
      assertEquals("r7", loaded.getString("requestId"));
      JSONArray list = loaded.getJSONArray("recordings");
      assertEquals(2, list.length());
      assertEquals(newest.toString(), list.getJSONObject(0).getString("uri"));
      assertFalse(list.getJSONObject(0).getBoolean("protected"));
      // The activity is no longer busy once the list has been delivered.
      assertFalse(activity.busy);

      // Protection can be set and cleared on a dashcam clip and shows up in the listing, but a
      // clip outside the dashcam folder cannot be protected.
      assertTrue(bridge.protectDashcamRecording(newest.toString(), true));
      assertTrue(new JSONArray(bridge.dashcamRecordings()).getJSONObject(0).getBoolean("protected"));
      assertTrue(bridge.protectDashcamRecording(newest.toString(), false));
      assertFalse(new JSONArray(bridge.dashcamRecordings()).getJSONObject(0).getBoolean("protected"));
      assertFalse(bridge.protectDashcamRecording(other.toString(), true));

      // Deletion is refused for the clip outside the dashcam folder and for a file URI. Deleting
      // the newest clip leaves one listed.
      assertFalse(bridge.deleteDashcamRecording(other.toString()));
      assertFalse(bridge.deleteDashcamRecording("file:///sdcard/Movies/x.mp4"));
      assertTrue(bridge.deleteDashcamRecording(newest.toString()));
      assertEquals(1, new JSONArray(bridge.dashcamRecordings()).length());
   }

   @Test
   public void linksBatteryAndScreenshotOpenOutside() {
      // An https map link is opened, while a javascript: link starts nothing.
      bridge.openMap("https://maps.example/?q=1");
      assertEquals("https://maps.example/?q=1", nextActivity().getDataString());
      bridge.openMap("javascript:alert(1)");
      assertNull(nextActivity());
      bridge.openPlacesAttribution();
      assertEquals("https://www.openstreetmap.org/copyright", nextActivity().getDataString());
      // A screenshot URI opens with the type image/png and its data set.
      bridge.openScreenshot("content://media/external/images/media/3");
      Intent image = nextActivity();
      assertEquals("image/png", image.getType());
      assertNotNull(image.getData());
      // The battery exemption request starts the system screen that asks to ignore battery
      // optimizations.
      bridge.requestBatteryOptimizationExemption();
      assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", nextActivity().getAction());
   }
}
