/*
 * Exercises BetaHelper on Robolectric's application context, writing and reading its preference
 * stores directly to set up and check state. Work that BetaHelper posts to the main thread runs
 * when a test idles the main looper, so each test does that before asserting on it. The
 * vehicle-cost test feeds fixed inputs to vehicleCosts and propulsionCostPerKm and checks each
 * derived figure, so its expected values double as worked examples of the cost rules.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The beta gate, revocation, update state and the vehicle cost rules (BetaHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class BetaHelperTest {
   /**
    * Shared application context. Its preferences keep what a test writes, so a test can write a
    * flag and then read it back through BetaHelper.
    */
   private final Context context = RuntimeEnvironment.getApplication();

   /**
    * Sets the authorized flag next to a token that does not decrypt, and expects every gated path
    * to treat the app as logged out.
    */
   @Test
   public void betaCheckIsRefusedWithoutADecryptableToken() {
      // A stored flag and a blob that does not decrypt are not a login.
      BetaHelper.betaPrefs(this.context).edit().putBoolean("authorized", true).putString("token_blob", "AAAA").apply();
      assertFalse(BetaHelper.isAuthorized(this.context));
      final ArrayList<JSONObject> replies = new ArrayList<>();
      // The reply comes through the callback, not as a return value. Idling the main looper below
      // delivers it, and the size check proves exactly one reply is sent.
      BetaHelper.checkBeta(this.context, true, replies::add);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, replies.size());
      assertFalse(replies.get(0).optBoolean("ok"));
      assertFalse(replies.get(0).optBoolean("authorized"));
      assertEquals("Login beta necessário.", replies.get(0).optString("message"));
      // Not authorized: no upload is started and nothing is stored for it.
      BetaHelper.syncZones(this.context, true);
      // Since there is no login, the absence of last_zone_sync shows that no sync was recorded.
      assertFalse(BetaHelper.betaPrefs(this.context).contains("last_zone_sync"));
   }

   /**
    * Revocation must switch offer reading off, clear the session flag, token and places schema,
    * report the state as denied, and drop a pending required update.
    */
   @Test
   public void revokingAccessTurnsReadingOffAndDropsTheUpdate() {
      OfferUtils.prefs(this.context).edit().putBoolean("enabled", true).apply();
      BetaHelper.betaPrefs(this.context).edit().putBoolean("authorized", true).putString("token_blob", "x")
            .putInt("places_schema", 2).putString("username", "ana").apply();
      BetaHelper.updatePrefs(this.context).edit().putBoolean("required", true).putString("version", "9.0.0").apply();
      // Null is accepted as the second argument. The effects are checked only after the main
      // looper runs the posted work.
      BetaHelper.revokeAccess(this.context, null);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(OfferUtils.prefs(this.context).getBoolean("enabled", true));
      assertFalse(BetaHelper.betaPrefs(this.context).getBoolean("authorized", true));
      assertFalse(BetaHelper.betaPrefs(this.context).contains("token_blob"));
      assertFalse(BetaHelper.betaPrefs(this.context).contains("places_schema"));
      // Of the beta preferences written above, only the username is kept.
      assertEquals("ana", BetaHelper.betaPrefs(this.context).getString("username", ""));
      JSONObject status = BetaHelper.betaStatus(this.context);
      assertEquals("denied", status.optString("serverState"));
      assertEquals("Acesso beta revogado.", status.optString("message"));
      // The required 9.0.0 update stored above is gone after revocation, even though it is newer
      // than the installed 1.0.0.
      assertFalse(BetaHelper.isUpdateRequired(this.context));
   }

   /**
    * A required update is kept only when its version is newer than the installed one. Here 1.2
    * counts as newer than 1.0.0 even though it has fewer parts.
    */
   @Test
   public void onlyANewerRequiredUpdateIsKept() throws Exception {
      // The installed version is 1.0.0.
      BetaHelper.applyUpdateInfo(this.context, new JSONObject("{\"update\":{\"required\":true,\"version\":\"1.0.0\"}}"));
      assertFalse(BetaHelper.isUpdateRequired(this.context));
      BetaHelper.applyUpdateInfo(this.context, new JSONObject("{\"update\":{\"required\":true,\"version\":\"1.2\",\"sha256\":\"ab\"}}"));
      assertTrue(BetaHelper.isUpdateRequired(this.context));
      JSONObject status = BetaHelper.updateStatus(this.context);
      assertEquals("1.2", status.optString("version"));
      // The sha256 "ab" is reported upper-cased as "AB". Since the reply gives no download path,
      // download_path falls back to the fixed API path.
      assertEquals("AB", status.optString("sha256"));
      assertEquals("/api/v1/app/update/download", BetaHelper.updatePrefs(this.context).getString("download_path", ""));
      // A reply without "update" changes nothing; a non-required one clears it.
      BetaHelper.applyUpdateInfo(this.context, new JSONObject("{}"));
      assertTrue(BetaHelper.isUpdateRequired(this.context));
      BetaHelper.applyUpdateInfo(this.context, new JSONObject("{\"update\":{\"required\":false}}"));
      assertFalse(BetaHelper.isUpdateRequired(this.context));
   }

   // Vehicle costs by ownership (owned, rented) and powertrain (combustion, electric, hybrid).
   @Test
   public void vehicleCostsByOwnershipAndPowertrain() throws Exception {
      // A combustion car with every cost field set; the expected figures below follow from these
      // inputs.
      JSONObject car = new JSONObject().put("ownership", "paid").put("powertrain", "combustion").put("monthlyKm", 4000)
            .put("fuelPrice", 6.0).put("kmPerLiter", 12.0).put("maintenanceChoiceVersion", 1).put("paysMaintenance", true)
            .put("tireCost", 500).put("tireLifeKm", 50000).put("revisionIntervalKm", 10000)
            .put("revision1Cost", 400).put("revision2Cost", 600).put("revision3Cost", 800)
            .put("insuranceMonthly", 200).put("annualTaxes", 1200)
            .put("includeDepreciation", true).put("vehicleValue", 60000).put("annualDepreciationRate", 10);
      JSONObject costs = BetaHelper.vehicleCosts(car);
      // Worked numbers: propulsion is 6.0 / 12.0 = 0.5 per km. The three revisions add up to 400 +
      // 600 + 800 = 1800 over three 10000 km intervals, giving 0.06. Variable is 0.5 + 0.04 + 0.06
      // = 0.6.
      assertEquals(0.5, costs.getDouble("propulsionPerKm"), 1e-9);
      assertEquals(0.04, costs.getDouble("tiresPerKm"), 1e-9);
      assertEquals(0.06, costs.getDouble("revisionsPerKm"), 1e-9);
      assertEquals(0.6, costs.getDouble("variablePerKm"), 1e-9);
      // Fixed monthly costs: taxes 1200 / 12 = 100, depreciation 60000 × 10 % / 12 = 500, plus
      // insurance 200, for 800 in all. The total is 0.6 × 4000 + 800 = 3200, and the effective
      // rate is 3200 / 4000 = 0.8 per km.
      assertEquals(100.0, costs.getDouble("taxesMonthly"), 1e-9);
      assertEquals(500.0, costs.getDouble("depreciationMonthly"), 1e-9);
      assertEquals(800.0, costs.getDouble("fixedMonthly"), 1e-9);
      assertEquals(3200.0, costs.getDouble("totalMonthly"), 1e-9);
      assertEquals(0.8, costs.getDouble("effectivePerKm"), 1e-9);
      // Profiles saved before the maintenance choice existed carry no maintenance.
      car.remove("maintenanceChoiceVersion");
      // Only propulsion remains: the 0.04 for tires and the 0.06 for revisions drop out.
      assertEquals(0.5, BetaHelper.vehicleCosts(car).getDouble("variablePerKm"), 1e-9);
      // Without monthly km there is no per-km share of the fixed costs.
      car.put("monthlyKm", 0);
      // The effective per-km rate is 0 when monthly km is 0.
      assertEquals(0.0, BetaHelper.vehicleCosts(car).getDouble("effectivePerKm"), 1e-9);

      // A rented car pays rent and the km excess, but no depreciation.
      car = new JSONObject().put("ownership", "rented").put("monthlyKm", 5000).put("fuelPrice", 6.0).put("kmPerLiter", 12.0)
            .put("rentalAmount", 700).put("rentalPeriod", "weekly").put("rentalKmLimit", 4000).put("rentalExcessKmRate", 0.5)
            .put("includeDepreciation", true).put("vehicleValue", 60000).put("annualDepreciationRate", 10);
      // Worked numbers: weekly rent comes to 700 × 52 / 12 ≈ 3033.33 per month. The 1000 km over
      // the 4000 km limit at 0.5 make 500 per month, or 500 / 5000 = 0.1 per km, which joins the
      // 0.5 propulsion to give 0.6 variable.
      costs = BetaHelper.vehicleCosts(car);
      assertEquals(700 * 52 / 12.0, costs.getDouble("vehicleFixedMonthly"), 0.005);
      assertEquals(500.0, costs.getDouble("rentalExcessMonthly"), 1e-9);
      assertEquals(0.1, costs.getDouble("rentalExcessPerKm"), 1e-9);
      assertEquals(0.6, costs.getDouble("variablePerKm"), 1e-9);
      // Depreciation is 0 for a rented car even though includeDepreciation and a vehicle value are
      // set.
      assertEquals(0.0, costs.getDouble("depreciationMonthly"), 1e-9);
      car.put("rentalUnlimited", true);
      assertEquals(0.0, BetaHelper.vehicleCosts(car).getDouble("rentalExcessMonthly"), 1e-9);

      // Shared electric and fuel inputs for the powertrain rules; the 90 % loss case uses a copy,
      // so config itself is left unchanged.
      JSONObject config = new JSONObject().put("kwhPrice", 1.0).put("kwhPer100", 15).put("chargingLossPct", 10)
            .put("fuelPrice", 6.0).put("kmPerLiter", 12.0);
      // Worked number: 15 kWh per 100 km is 0.15 kWh per km; × 1.0 price × 1.10 for the 10 % loss
      // gives 0.165.
      assertEquals(0.165, BetaHelper.propulsionCostPerKm("electric", config), 1e-9);
      // Charging loss is capped at 40 %.
      assertEquals(0.21, BetaHelper.propulsionCostPerKm("electric", new JSONObject(config.toString()).put("chargingLossPct", 90)), 1e-9);
      // With the 90 % loss held to 40 %, the rate is 0.15 × 1.40 = 0.21. A PHEV blends half the
      // fuel rate of 0.5 with half the electric rate of 0.165.
      config.put("hybridType", "PHEV");
      assertEquals(0.5 * 0.5 + 0.165 * 0.5, BetaHelper.propulsionCostPerKm("hybrid", config), 1e-9);
      // An HEV costs the same as the combustion rate of 0.5, with no electric share.
      config.put("hybridType", "HEV");
      assertEquals(0.5, BetaHelper.propulsionCostPerKm("hybrid", config), 1e-9);
   }
}
