/*
 * Checks the dashboard state built by OfferUtils.buildStatusJson from shared preferences, and the
 * rating helpers behind the popup's verdict. Each test writes preferences through OfferUtils.prefs
 * or putPrefDouble, then reads the built state or calls a helper directly, so the assertions cover
 * install defaults, threshold raising, legacy vehicle and popup-field migration, and how enabled
 * criteria merge.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard state (OfferUtils.buildStatusJson) with its thresholds and vehicle profiles, and
 * the rating rules the popup's verdict uses.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferUtilsTest {
   /**
    * Robolectric gives each test a fresh application, so preferences written in one test do not
    * reach the next.
    */
   private final Context context = RuntimeEnvironment.getApplication();

   @Test
   public void stateDescribesAFreshInstall() throws Exception {
      // The stored 20 is not what the state reports; the test expects seconds to come out as 12.
      OfferUtils.prefs(this.context).edit().putInt("seconds", 20).apply();
      JSONObject state = OfferUtils.buildStatusJson(this.context);
      assertEquals("1.0.0", state.getString("appVersion"));
      assertFalse(state.getBoolean("enabled"));
      assertEquals(1.8, state.getDouble("minKm"), 1e-9);
      assertEquals(12, state.getInt("seconds"));
      assertEquals("balanced", state.getString("popupPreset"));
      assertEquals(0, state.getJSONObject("todaySummary").getInt("count"));
      // With no stored token, beta access reads as unauthorized and the server state as
      // login_required.
      assertFalse(state.getJSONObject("betaAuth").getBoolean("authorized"));
      assertEquals("login_required", state.getJSONObject("betaAuth").getString("serverState"));
      assertFalse(state.getJSONObject("appUpdate").getBoolean("required"));
      assertTrue(state.getJSONObject("dashcam").has("segmentMinutes"));
      // A first vehicle is created and selected; without monthly km its cost is not applied.
      JSONArray profiles = state.getJSONArray("vehicleProfiles");
      // With no vehicle stored, one default profile is created and its id is active; unset monthly
      // km leaves setup not done and the cost per km at 0.
      assertEquals(1, profiles.length());
      assertEquals("Veículo 1", profiles.getJSONObject(0).getString("vehicleName"));
      assertEquals(profiles.getJSONObject(0).getString("id"), state.getString("activeVehicleId"));
      assertFalse(state.getBoolean("vehicleSetupDone"));
      assertEquals(0.0, state.getDouble("selectedCostPerKm"), 1e-9);
   }

   @Test
   public void goodThresholdsNeverFallBelowTheMinimums() throws Exception {
      // goodKm 2.0 is set below minKm 2.5 and goodRating 4.5 below minRating 4.8; the state raises
      // each good value to its minimum, and goodHour, never written, comes out as 60.
      OfferUtils.putPrefDouble(this.context, "minKm", 2.5);
      OfferUtils.putPrefDouble(this.context, "goodKm", 2.0);
      OfferUtils.putPrefDouble(this.context, "minRating", 4.8);
      OfferUtils.putPrefDouble(this.context, "goodRating", 4.5);
      JSONObject state = OfferUtils.buildStatusJson(this.context);
      assertEquals(2.5, state.getDouble("minKm"), 1e-9);
      assertEquals(2.5, state.getDouble("goodKm"), 1e-9);
      assertEquals(4.8, state.getDouble("goodRating"), 1e-9);
      assertEquals(60.0, state.getDouble("goodHour"), 1e-9);
   }

   /**
    * In the overallRating calls, per km 2.5 clears both 1.8 and 2.2; only the hourly value 40 or
    * 55 (limits 50 and 60), the rating 4.9 or 0 (limits 4.7 and 4.9) and the three enable flags
    * change.
    */
   @Test
   public void verdictMergesTheEnabledCriteria() {
      // ratingLevel(value, min, good): 1.79 under the 1.8 minimum is bad, 2.0 between is medium,
      // and 2.2 equal to good already counts as good.
      assertEquals(Rating.MEDIUM, OfferUtils.ratingLevel(2.0, 1.8, 2.2));
      assertEquals(Rating.GOOD, OfferUtils.ratingLevel(2.2, 1.8, 2.2));
      assertEquals(Rating.BAD, OfferUtils.ratingLevel(1.79, 1.8, 2.2));
      // Good per km, bad per hour: bad wins.
      assertEquals(Rating.BAD, OfferUtils.overallRating(2.5, 40, 4.9, 1.8, 50, 2.2, 60, 4.7, 4.9, true, true, true));
      // Per hour switched off: per km and rating both good.
      assertEquals(Rating.GOOD, OfferUtils.overallRating(2.5, 40, 4.9, 1.8, 50, 2.2, 60, 4.7, 4.9, true, false, true));
      // An unknown rating (0) is skipped; one medium makes the verdict medium.
      assertEquals(Rating.MEDIUM, OfferUtils.overallRating(2.5, 55, 0, 1.8, 50, 2.2, 60, 4.7, 4.9, true, true, true));
      // With all three criteria off there is nothing to judge, so the verdict is NEUTRAL rather
      // than good.
      assertEquals(Rating.NEUTRAL, OfferUtils.overallRating(2.5, 55, 4.9, 1.8, 50, 2.2, 60, 4.7, 4.9, false, false, false));
   }

   @Test
   public void legacyVehicleIsMigratedAndItsCostsReachTheState() throws Exception {
      // Fuel 6.0 over 12.0 km per liter is 0.50 per km and insurance 300 over 3000 monthly km is
      // 0.10, giving 0.6 on the effective basis.
      JSONObject legacy = new JSONObject().put("brand", "Fiat").put("model", "Argo").put("monthlyKm", 3000)
            .put("fuelPrice", 6.0).put("kmPerLiter", 12.0).put("insuranceMonthly", 300);
      OfferUtils.prefs(this.context).edit().putString("vehicleProfile", legacy.toString()).putString("costBasis", "effective").apply();
      JSONObject state = OfferUtils.buildStatusJson(this.context);
      // The single legacy object becomes a profile with the id vehicle-legacy, named by joining
      // brand and model.
      assertEquals("vehicle-legacy", state.getString("activeVehicleId"));
      assertEquals("Fiat Argo", state.getJSONObject("vehicleProfile").getString("vehicleName"));
      assertTrue(state.getBoolean("vehicleSetupDone"));
      JSONObject cost = state.getJSONObject("operationCost");
      // The state's operationCost must match BetaHelper.vehicleCosts for the same profile,
      // compared as JSON text.
      assertEquals(BetaHelper.vehicleCosts(state.getJSONObject("vehicleProfile")).toString(), cost.toString());
      // Effective basis: 0.50 fuel + 300 / 3000 insurance per km.
      assertEquals("effective", state.getString("costBasis"));
      assertEquals(0.6, state.getDouble("selectedCostPerKm"), 1e-9);
      // The stored list now wins; a removed active id falls back to the first profile.
      OfferUtils.prefs(this.context).edit().putString("activeVehicleId", "gone").apply();
      assertEquals("vehicle-legacy", OfferUtils.trimmedId(OfferUtils.activeVehicle(this.context)));
   }

   @Test
   public void popupFieldsFromAnOlderSchemaAreMigrated() {
      // "x" is not a known field and the second "fare" repeats, so both are dropped, and the
      // expected order fare, alerts differs from the stored order.
      OfferUtils.prefs(this.context).edit().putString("popupFields", "alerts, fare,x,fare").apply();
      assertEquals(java.util.Arrays.asList("fare", "alerts"), BetaHelper.popupFields(this.context));
      // Reading the migrated list also rewrites preferences: the preset becomes custom and the
      // schema marker 4.
      assertEquals("custom", OfferUtils.prefs(this.context).getString("popupPreset", ""));
      assertEquals(4, OfferUtils.prefs(this.context).getInt("popupFieldsSchema", 0));
   }
}
