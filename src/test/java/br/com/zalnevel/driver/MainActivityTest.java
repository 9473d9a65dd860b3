/*
 * Drives MainActivity as the host of the WebView dashboard, using the JsBridge it registers as
 * "Driver". Results reach the page as JavaScript calls of the form window.name&&name(json);
 * event() reads the latest one and then leaves a marker, so a later check can tell whether a new
 * push came. The tests cover the loading overlay and its retry, Back handled by the page, and
 * export and import of places through document pickers. They also cover delete and permission
 * results, the provider that serves a downloaded update, and teardown. Delays such as the loading
 * timeout and the minute refresh run by advancing the main looper.
 */
package br.com.zalnevel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import app.overlay.JsBridge;
import app.overlay.OfferUtils;
import app.overlay.ScriptResultCallback;
import app.overlay.VisualStateListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The dashboard host: overlay and retry, Back, file export/import, deletion results, update provider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   private ActivityController<MainActivity> controller;
   private MainActivity activity;
   /**
    * Taken from the WebView's registered interfaces, so the tests call the same object the page
    * does.
    */
   private JsBridge bridge;

   @Before
   public void start() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
      bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Driver");
   }

   /** The payload of the last page event, which must be {@code name}. */
   static JSONObject event(MainActivity activity, String name) throws Exception {
      // Runs posted work first, because pushes to the page are posted rather than evaluated at
      // once.
      ShadowLooper.idleMainLooper();
      String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
      String prefix = "window." + name + "&&" + name + "(";
      assertTrue(String.valueOf(js), js != null && js.startsWith(prefix));
      // Evaluating "read" leaves a marker as the last script, so a later call finds it there
      // unless a new push replaced it.
      activity.webView.evaluateJavascript("read", null);
      // The payload is the text between the prefix and the closing ")".
      return new JSONObject(js.substring(prefix.length(), js.length() - 1));
   }

   @Test
   public void loadingOverlayTurnsIntoRetryAfterEightSecondsAndGoesOnceDrawn() {
      assertEquals("file:///android_asset/dashboard.html", shadowOf(activity.webView).getLastLoadedUrl());
      assertEquals(View.VISIBLE, activity.overlay.backdrop.getVisibility());
      assertEquals(View.GONE, activity.overlay.messageBox.getVisibility());
      // At 7 s the loading state is still up; by 9 s it has become the retry message, so the
      // timeout falls between the two.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
      assertEquals(View.VISIBLE, activity.overlay.backdrop.getVisibility());
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertEquals(View.GONE, activity.overlay.backdrop.getVisibility());
      assertEquals(View.VISIBLE, activity.overlay.messageBox.getVisibility());
      // "Tentar novamente" reloads the page and shows the loading state again.
      ((android.view.ViewGroup) activity.overlay.messageBox).getChildAt(1).performClick();
      assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
      assertEquals(View.VISIBLE, activity.overlay.backdrop.getVisibility());
      // The first visual-state callback removes the overlay entirely.
      new VisualStateListener(activity).onComplete(0);
      assertNull(activity.overlay);
      assertFalse(activity.panelRequested);
   }

   @Test
   public void pageLoadAndReadyPushDashboardState() throws Exception {
      // After this, the next loadUrl fires the page-load client callbacks that push the state.
      shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
      activity.webView.loadUrl("file:///android_asset/dashboard.html");
      JSONObject state = event(activity, "dashboardState");
      assertEquals(new JSONObject(bridge.state()).getString("appVersion"), state.getString("appVersion"));
      assertTrue(state.has("betaAuth"));
      // Nothing changed, nothing is pushed; requestState, dashboardReady and the minute timer push again.
      ShadowLooper.idleMainLooper();
      // The marker is still last, so idling alone pushed nothing new.
      assertEquals("read", shadowOf(activity.webView).getLastEvaluatedJavascript());
      bridge.requestState();
      assertEquals(state.getString("appVersion"), event(activity, "dashboardState").getString("appVersion"));
      bridge.dashboardReady();
      event(activity, "dashboardState");
      // 61 s passes the one-minute refresh timer, which pushes the state again.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
      event(activity, "dashboardState");
   }

   @Test
   public void backAsksThePageAndLeavesOnlyWhenItDeclines() {
      activity.onBackPressed();
      assertEquals("window.evoHandleBack?Boolean(window.evoHandleBack()):false",
            shadowOf(activity.webView).getLastEvaluatedJavascript());
      ScriptResultCallback callback = (ScriptResultCallback) shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
      // "true" means the page handled Back, so the activity stays open; only "false" lets it
      // finish.
      callback.onReceiveValue("true");
      assertFalse(activity.isFinishing());
      callback.onReceiveValue("false");
      assertTrue(activity.isFinishing());
   }

   @Test
   public void exportWritesZonesThenPlacesAndImportCountsSkips() throws Exception {
      OfferUtils.prefs(activity).edit()
            .putString("riskZones", "[{\"id\":\"z1\",\"type\":\"risk\",\"label\":\"Rua Augusta, 100 - Centro, Sao Paulo - SP\",\"street\":\"Rua Augusta\",\"city\":\"Sao Paulo\",\"state\":\"SP\",\"source\":\"user\"}]")
            .putString("nightlifePlaces", "[{\"id\":\"p1\",\"type\":\"nightlife_club\",\"name\":\"Club Aurora\",\"street\":\"Rua Chile\",\"number\":\"12\",\"city\":\"Florianopolis\",\"state\":\"SC\",\"aliases\":[],\"source\":\"user\"}]")
            .commit();
      bridge.exportRiskZones();
      ShadowLooper.idleMainLooper();
      ShadowActivity.IntentForResult export = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
      // 7101 is the request code for export, and the picker asks to create a document.
      assertEquals(7101, export.requestCode);
      Uri target = Uri.parse("content://docs/export.json");
      ByteArrayOutputStream written = new ByteArrayOutputStream();
      shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
      // Returning a document URI makes the activity write the file and report success to the page.
      shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(target));
      assertEquals("Locais exportados com sucesso.", event(activity, "riskTransferResult").getString("message"));
      // Zones are written first and places after them, so z1 is entry 0 and p1 is entry 1.
      JSONArray file = new JSONArray(written.toString("UTF-8"));
      assertEquals("z1", file.getJSONObject(0).getString("id"));
      assertEquals("p1", file.getJSONObject(1).getString("id"));

      // Back in: both are duplicates now; one new bad-road zone, one entry of unknown type.
      JSONArray in = new JSONArray(file.toString());
      in.put(new JSONObject().put("type", "bad_road").put("street", "Rua Chile").put("label", "Rua Chile, 40 - Centro, Florianopolis - SC").put("city", "Florianopolis").put("state", "SC"));
      in.put(new JSONObject().put("type", "parking").put("street", "Rua X"));
      in.put("not an object");
      // The import reports one place added, and the saved zones grow from 1 to 2.
      bridge.importRiskZones();
      ShadowLooper.idleMainLooper();
      ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(7102, open.requestCode);
      Uri source = Uri.parse("content://docs/import.json");
      shadowOf(activity.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(in.toString(2).getBytes(StandardCharsets.UTF_8)));
      shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(source));
      JSONObject result = event(activity, "riskTransferResult");
      assertEquals("1 local(is) importado(s); 3 ignorado(s) por duplicidade ou formato inválido.", result.getString("message"));
      assertEquals(2, new JSONObject(bridge.state()).getJSONArray("riskZones").length());

      Uri broken = Uri.parse("content://docs/broken.json");
      shadowOf(activity.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
      // The same picker result is delivered again with a JSON object instead of an array, which
      // the import rejects with ok false.
      shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(broken));
      result = event(activity, "riskTransferResult");
      assertFalse(result.getBoolean("ok"));
      assertEquals("Arquivo inválido ou incompatível.", result.getString("message"));
   }

   @Test
   public void deleteConfirmationResults() throws Exception {
      // A file URI is not a media item the activity can identify, so it reports that at once
      // without asking for confirmation.
      bridge.requestDeleteDashcamRecording("file:///sdcard/x.mp4");
      JSONObject result = event(activity, "dashcamDeleteResult");
      assertEquals("Não foi possível identificar a gravação.", result.getString("message"));
      activity.pendingDeleteUri = Uri.parse("content://media/external/video/media/9");
      // 7104 is the delete confirmation request code. Cancelling reports "cancelled" and clears
      // the pending URI, so a later result cannot act on it.
      activity.onActivityResult(7104, Activity.RESULT_CANCELED, null);
      result = event(activity, "dashcamDeleteResult");
      assertTrue(result.getBoolean("cancelled"));
      assertNull(activity.pendingDeleteUri);
   }

   // Without the permissions they are asked for with request 7103 and nothing starts.
   @Test
   public void dashcamPermissionAnswerStartsOrRefuses() throws Exception {
      bridge.setDashcamEnabled(true);
      ShadowLooper.idleMainLooper();
      assertTrue(activity.pendingDashcamStart);
      assertEquals(7103, shadowOf(activity).getLastRequestedPermission().requestCode);
      assertNull(shadowOf(activity.getApplication()).getNextStartedService());
      // Empty result arrays count as denied, so the page gets the refusal message and no service
      // is started.
      activity.onRequestPermissionsResult(7103, new String[0], new int[0]);
      assertEquals("A dashcam precisa das permissões de câmera e microfone para gravar.", event(activity, "dashcamResult").getString("message"));

      // Once the permissions are granted, enabling starts the dashcam at once and reports ok.
      shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
      bridge.setDashcamEnabled(true);
      JSONObject started = event(activity, "dashcamResult");
      assertTrue(started.getBoolean("ok"));
      assertEquals("br.com.zalnevel.driver.DASHCAM_START", shadowOf(activity.getApplication()).getNextStartedService().getAction());
      // Disabling reports the message, sends the stop action and saves the setting as off.
      bridge.setDashcamEnabled(false);
      assertEquals("Dashcam desativada.", event(activity, "dashcamResult").getString("message"));
      assertEquals("br.com.zalnevel.driver.DASHCAM_STOP", shadowOf(activity.getApplication()).getNextStartedService().getAction());
      assertFalse(new JSONObject(bridge.state()).getJSONObject("dashcam").getBoolean("enabled"));
   }

   @Test
   public void updateProviderServesOnlyTheCachedApk() throws Exception {
      UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, "br.com.zalnevel.driver.updates");
      try {
         // Before any update has been downloaded, opening the update URI fails.
         provider.openFile(UpdateFileProvider.UPDATE_URI, "r");
         throw new AssertionError("no apk yet");
      } catch (FileNotFoundException expected) {
      }
      File dir = new File(activity.getCacheDir(), "updates");
      dir.mkdirs();
      // 2048 zero bytes stand in for a downloaded package at the path the provider serves.
      try (FileOutputStream out = new FileOutputStream(new File(dir, "update.apk"))) {
         out.write(new byte[2048]);
      }
      try (ParcelFileDescriptor fd = provider.openFile(UpdateFileProvider.UPDATE_URI, "r")) {
         assertEquals(2048, fd.getStatSize());
      }
      try (Cursor row = provider.query(UpdateFileProvider.UPDATE_URI, null, null, null, null)) {
         assertTrue(row.moveToFirst());
         // The row has the display name in column 0 and the size in column 1.
         assertEquals("Evo-Driver-update.apk", row.getString(0));
         assertEquals(2048, row.getLong(1));
      }
      try {
         // Any other path under the same authority is refused, even though the file exists.
         provider.openFile(Uri.parse("content://br.com.zalnevel.driver.updates/other"), "r");
         throw new AssertionError("only the apk is served");
      } catch (FileNotFoundException expected) {
      }
      // The dashboard reports an app that needs no update.
      bridge.installRequiredUpdate();
      assertEquals("O aplicativo já está atualizado.", event(activity, "appUpdateResult").getString("message"));
   }

   @Test
   public void pauseStopsRefreshesAndDestroyDetachesTheBridge() {
      // Pausing clears the static active flag and the ready flag, which stops refreshes to the
      // page.
      controller.pause();
      assertFalse(MainActivity.sActive);
      assertFalse(activity.ready);
      // Destroying drops the WebView reference and closes the background worker.
      controller.stop().destroy();
      assertNull(activity.webView);
      assertTrue(activity.backgroundWorker.closed);
   }
}
