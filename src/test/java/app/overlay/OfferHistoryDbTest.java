package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Offer history: rows written by CaptureTask kind 1, today's summary, screenshots, clearing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OfferHistoryDbTest {
   private ServiceController<TripService> controller;
   private TripService service;

   private static final RideOffer OFFER = new RideOffer(30.00, 10, 20, false, false, "Rua A, 1 - Centro", "Rua B, 2 - Norte",
         Collections.emptyList(), "", 4.95, 200, "X", "Uber Driver");

   @Before
   public void setUp() {
      MainActivity.sActive = false;
      controller = Robolectric.buildService(TripService.class).create();
      service = controller.get();
   }

   @After
   public void tearDown() {
      controller.destroy();
   }

   private void record(RideOffer offer, boolean visible, int session) {
      HashSet<String> keys = new HashSet<>();
      if (visible) {
         keys.add(offer.key());
      }
      ArrayList<RideOffer> offers = new ArrayList<>(Collections.singletonList(offer));
      new CaptureTask(service, session, offers, keys, offer.appName).run();
   }

   private OfferHistoryDb db() {
      return OfferHistoryDb.dbUtils.getInstance(service);
   }

   // From recordOffers' task: a visible offer becomes a row, shows in the state's history and
   // counts in today's summary; clearing empties both.
   @Test
   public void recordedOfferReachesHistoryAndSummaryUntilCleared() throws Exception {
      record(OFFER, true, service.offerSessionId);
      JSONObject state = OfferUtils.buildStatusJson(service);
      JSONArray history = state.getJSONArray("history");
      assertEquals(1, history.length());
      assertEquals(30.0, history.getJSONObject(0).getDouble("fare"), 1e-9);
      JSONObject today = state.getJSONObject("todaySummary");
      assertEquals(1, today.getInt("count"));
      assertEquals(3.0, today.getDouble("averagePerKm"), 1e-9);
      assertEquals(90.0, today.getDouble("averagePerHour"), 1e-9);

      db().clearAll();
      state = OfferUtils.buildStatusJson(service);
      assertEquals(0, state.getJSONArray("history").length());
      assertEquals(0, state.getJSONObject("todaySummary").getInt("count"));
   }

   // The same offer read again updates its row; an offer not visible never creates one; a task
   // from an older session writes nothing.
   @Test
   public void rowsAreUpdatedNotDuplicated() {
      record(OFFER, true, service.offerSessionId);
      record(OFFER, true, service.offerSessionId);
      assertEquals(1, db().loadRecentOffers(10).size());

      RideOffer other = new RideOffer(12.00, 4, 9, false, false, "Rua C, 3", "Rua D, 4", Collections.emptyList(), "", 0, -1, "", "99");
      record(other, false, service.offerSessionId);
      record(other, true, service.offerSessionId - 1);
      assertEquals(1, db().loadRecentOffers(10).size());
   }

   // The screenshot is taken 180 ms after recording only with autoScreenshot on. Robolectric's
   // screen image cannot be wrapped as a bitmap (no GPU usage flag), so the failure is reported
   // and the row stays without an image.
   @Test
   public void autoScreenshotRunsOnlyWhenEnabled() throws Exception {
      record(OFFER, true, service.offerSessionId);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      assertEquals("", OfferUtils.prefs(service).getString("screenshotStatus", ""));

      OfferUtils.prefs(service).edit().putBoolean("autoScreenshot", true).commit();
      record(OFFER, true, service.offerSessionId);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(179));
      assertEquals("", OfferUtils.prefs(service).getString("screenshotStatus", ""));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
      assertEquals("Falha ao salvar o print", OfferUtils.prefs(service).getString("screenshotStatus", ""));
      assertEquals("", db().loadRecentOffers(1).get(0).payload.optString("screenshotUri"));
   }

   // The legacy JSON history is imported once, first element on top, and is not brought back
   // after clearing.
   @Test
   public void legacyHistoryIsImportedOnce() throws Exception {
      JSONArray legacy = new JSONArray()
            .put(new JSONObject().put("id", 2).put("time", 2000).put("fare", 20.0))
            .put(new JSONObject().put("id", 1).put("time", 1000).put("fare", 10.0));
      OfferUtils.prefs(service).edit().putString("history", legacy.toString()).commit();
      ArrayList<OfferRecord> rows = db().loadRecentOffers(10);
      assertEquals(2, rows.size());
      assertEquals(2, rows.get(0).payload.getLong("id"));
      assertEquals(3, db().nextOfferId(1));

      db().clearAll();
      db().legacyImported = false;
      assertEquals(0, db().loadRecentOffers(10).size());
   }
}
