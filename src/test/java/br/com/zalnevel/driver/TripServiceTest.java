package br.com.zalnevel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import app.overlay.BetaHelper;
import app.overlay.CaptureTask;
import app.overlay.OfferHistoryDb;
import app.overlay.OfferRecord;
import app.overlay.OfferUtils;
import app.overlay.Platform;
import app.overlay.ScanParams;
import app.overlay.TestKeyStore;
import app.overlay.TripOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;

/** The offer reading pass from the service's windows to the popup, the status and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TripServiceTest {
   static final String UBER_CARD = "UberX\nR$ 15,40\n4,93 (230)\n6 min (2.1 km) de distância\n"
         + "Rua Augusta, 123 - Consolação\nViagem de 18 min (9.4 km)\nAvenida Paulista, 1000 - Bela Vista\nAceitar";

   private Application app;
   private ServiceController<TripService> controller;
   private TripService service;

   @Before
   public void setUp() {
      // Static state other suites may leave behind: the dashboard in front pauses reading.
      MainActivity.sActive = false;
      MainActivity.showBlockingLegalNotice = false;
      app = RuntimeEnvironment.getApplication();
      OfferUtils.prefs(app).edit().putBoolean("enabled", true).putBoolean("consent", true).commit();
      TestKeyStore.login(app);
      controller = Robolectric.buildService(TripService.class).create();
      service = controller.get();
      service.onServiceConnected();
   }

   @After
   public void tearDown() throws Exception {
      if (!service.destroyed) {
         service.backgroundExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
      }
      controller.destroy();
      MainActivity.showBlockingLegalNotice = false;
   }

   static AccessibilityNodeInfo screen(String pkg, String text) {
      AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
      root.setPackageName(pkg);
      for (String line : text.split("\n")) {
         AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
         child.setPackageName(pkg);
         child.setText(line);
         shadowOf(root).addChild(child);
      }
      return root;
   }

   private void showWindows(AccessibilityNodeInfo... roots) {
      List<AccessibilityWindowInfo> windows = new ArrayList<>();
      int id = 1;
      for (AccessibilityNodeInfo root : roots) {
         // A fresh window per read, as the system hands out copies that the pass recycles.
         AccessibilityWindowInfo window = new AccessibilityWindowInfo();
         ShadowAccessibilityWindowInfo shadow = shadowOf(window);
         shadow.setRoot(root);
         shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
         shadow.setId(id++);
         windows.add(window);
      }
      shadowOf(service).setWindows(windows);
   }

   static String texts(View view) {
      StringBuilder out = new StringBuilder();
      if (view instanceof TextView) {
         out.append(((TextView) view).getText()).append('\n');
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
         }
      }
      return out.toString();
   }

   private void runPass() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void drainHistory() throws Exception {
      service.backgroundExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
      runPass();
   }

   private String status() {
      return OfferUtils.prefs(app).getString("status", "");
   }

   // From its start: an Uber window is read, the complete offer is shown at once, the status
   // and the last platform are written, and the offer lands in the history.
   @Test
   public void readingPassShowsUberOfferAndRecordsIt() throws Exception {
      showWindows(screen(Platform.UBER.id, UBER_CARD));
      runPass();

      TripOverlay overlay = service.overlay;
      assertNotNull(overlay.view);
      String shown = texts(overlay.view);
      assertTrue(shown, shown.contains("15,40"));
      assertEquals("Uber Driver \u2022 oferta analisada", status());
      assertEquals("Uber Driver", OfferUtils.prefs(app).getString("lastPlatform", ""));

      drainHistory();
      ArrayList<OfferRecord> rows = OfferHistoryDb.dbUtils.getInstance(app).loadRecentOffers(10);
      assertEquals(1, rows.size());
      JSONObject payload = rows.get(0).payload;
      // Pickup and trip legs are summed: 6 + 18 min, 2.1 + 9.4 km; fare, km and minutes stay in
      // their own slots through the copies the parsing makes.
      assertEquals(15.40, payload.getDouble("fare"), 1e-9);
      assertEquals(11.5, payload.getDouble("km"), 1e-9);
      assertEquals(24.0, payload.getDouble("minutes"), 1e-9);
      assertEquals("Rua Augusta, 123 - Consolação", payload.getString("origin"));
      assertEquals("Avenida Paulista, 1000 - Bela Vista", payload.getString("destination"));
      assertEquals(4.93, payload.getDouble("passengerRating"), 1e-9);
      assertEquals(230, payload.getInt("passengerTrips"));
      assertEquals("X", payload.getString("category"));
      assertEquals("Uber Driver", payload.getString("platform"));
      assertFalse(payload.getBoolean("radar"));
   }

   // The same offer read again is neither recorded twice nor brought back once the popup is gone.
   @Test
   public void unchangedOfferIsNotRecordedAgainNorReshown() throws Exception {
      showWindows(screen(Platform.UBER.id, UBER_CARD));
      runPass();
      drainHistory();
      service.overlay.dismiss(false);

      showWindows(screen(Platform.UBER.id, UBER_CARD));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
      assertEquals("Uber Driver \u2022 oferta analisada", status());
      drainHistory();

      assertNull(service.overlay.view);
      assertEquals(1, OfferHistoryDb.dbUtils.getInstance(app).loadRecentOffers(10).size());
   }

   // An offer that is not complete is shown only once a second read gives the same fingerprint.
   @Test
   public void incompleteOfferIsShownOnlyAfterConfirmingRead() {
      String card = "inDrive\nR$ 22\nRua A, 10 - Centro\n12 min 5,4 km\nRua B, 20 - Norte\nAceitar";
      service.handler.removeCallbacks(service.scanTask);
      showWindows(screen(Platform.INDRIVE.id, card));
      service.scanTask.run();
      assertNull(service.overlay.view);
      assertFalse(service.currentFingerprint.isEmpty());
      assertTrue(service.scanScheduled);

      showWindows(screen(Platform.INDRIVE.id, card));
      service.scanTask.run();
      assertNotNull(service.overlay.view);
      assertTrue(status().startsWith("inDrive"));
   }

   @Test
   public void noSupportedWindowWaitsAndHidesTheCard() {
      showWindows(screen("com.example.chat", "R$ 15,40 oi"));
      runPass();
      assertNull(service.overlay.view);
      assertEquals("Aguardando Uber, 99, inDrive ou Urbano Norte", status());
      assertTrue(service.scanScheduled);
   }

   // Reading stops without beta access, without consent/enabled or while the legal notice blocks it.
   @Test
   public void readingIsGated() throws Exception {
      // The token is gone (as when the keystore key is lost) while reading stays enabled.
      BetaHelper.betaPrefs(app).edit().remove("token_blob").commit();
      showWindows(screen(Platform.UBER.id, UBER_CARD));
      runPass();
      drainHistory();
      assertNull(service.overlay.view);
      assertEquals("Leitura de ofertas desativada", status());
      assertFalse(service.scanScheduled);
      assertTrue(OfferHistoryDb.dbUtils.getInstance(app).loadRecentOffers(10).isEmpty());
      TestKeyStore.login(app);
      service.refreshState();

      MainActivity.showBlockingLegalNotice = true;
      showWindows(screen(Platform.UBER.id, UBER_CARD));
      runPass();
      assertNull(service.overlay.view);
      assertEquals("", service.lastParsedFingerprint);

      MainActivity.showBlockingLegalNotice = false;
      OfferUtils.prefs(app).edit().putBoolean("enabled", false).commit();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertNull(service.overlay.view);
      assertEquals("Leitura de ofertas desativada", status());
      assertFalse(service.scanScheduled);
   }

   // Events start a pass only from supported apps and not inside the quiet window that
   // dismissing our own windows opens.
   @Test
   public void eventsScheduleScansOutsideTheQuietWindow() {
      runPass();
      service.handler.removeCallbacks(service.scanTask);
      service.scanScheduled = false;
      AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
      event.setPackageName("com.example.chat");
      service.onAccessibilityEvent(event);
      assertFalse(service.scanScheduled);

      event.setPackageName(Platform.NINETYNINE.id);
      service.ignoreUntil = SystemClock.elapsedRealtime() + 260L;
      service.onAccessibilityEvent(event);
      assertFalse(service.scanScheduled);

      service.ignoreUntil = 0L;
      event.getText().add("R$ 12,00");
      service.onAccessibilityEvent(event);
      assertTrue(service.scanScheduled);
      assertTrue(service.isProbablyVisibleTransportOffer());
   }

   // From its start: a 99 screen with no readable offer makes the pass wait, which takes a
   // window image for the text recogniser; its result comes back through CaptureTask kind 2.
   @Test
   public void waitingStartsTheVisualReading() {
      AccessibilityNodeInfo active = screen(Platform.NINETYNINE.id, "Procurando corridas");
      shadowOf(service).setRootInActiveWindow(active);
      showWindows(screen(Platform.NINETYNINE.id, "Procurando corridas"));
      runPass();
      assertTrue(service.waiting);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      waitForCapture();
      String state = service.captureController.status + " busy=" + service.captureController.busy + " waiting=" + service.waiting
            + " capturing=" + service.isCapturing() + " t=" + SystemClock.uptimeMillis();
      // Robolectric's screen image cannot be wrapped as a bitmap, so the frame reports a failed
      // reading and the loop goes on.
      assertEquals(state, "Falha na leitura visual", service.captureController.status);
      assertSame(Platform.NINETYNINE, service.capturePlatform);
      assertTrue(service.isCapturing());
   }

   private void waitForCapture() {
      for (int i = 0; i < 250 && service.captureController.status.isEmpty(); i++) {
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   // A recognised 99 card needs a second frame (or an offer hint) before it is confirmed, and a
   // confirmed card reaches the popup through the merged offers.
   @Test
   public void visualCardIsConfirmedAcrossFramesAndPublished() {
      shadowOf(service).setRootInActiveWindow(screen(Platform.NINETYNINE.id, "x"));
      showWindows(screen(Platform.NINETYNINE.id, "Procurando corridas"));
      runPass();
      int sequence = service.captureSequence;
      int window = service.currentCaptureId();
      String card = "99Pop\nR$ 18,50\n4,85 • 120 corridas\n8 min • 2,5 km\nRua X, 100 - Centro\n25 min • 8,8 km\nRua Y, 200 - Jardim\n";

      new CaptureTask(service.captureController, "", card, 50, new ScanParams(service, sequence, window, SystemClock.elapsedRealtime(), Platform.NINETYNINE)).run();
      assertTrue(service.mergedOffers.isEmpty());
      new CaptureTask(service.captureController, "", card, 50, new ScanParams(service, sequence, window, SystemClock.elapsedRealtime(), Platform.NINETYNINE)).run();
      assertEquals(1, service.mergedOffers.size());
      assertEquals(18.50, service.mergedOffers.values().iterator().next().fare, 1e-9);
      assertTrue(service.captureController.status.endsWith("confirmados=1"));

      showWindows(screen(Platform.NINETYNINE.id, "Procurando corridas"));
      runPass();
      assertNotNull(service.overlay.view);
      assertTrue(texts(service.overlay.view).contains("18,50"));
   }

   @Test
   public void destroyStopsEverything() {
      showWindows(screen(Platform.UBER.id, UBER_CARD));
      runPass();
      controller.destroy();
      assertNull(TripService.instance);
      assertNull(service.overlay.view);
      assertNull(service.bubble.bubbleView);
      service.scheduleScan(0);
      assertFalse(service.scanScheduled);
   }
}
