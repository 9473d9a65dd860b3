/*
 * Runs the dashcam service under Robolectric with shadow cameras, a shadow MediaRecorder and the
 * shadow MediaStore. It covers starting and stopping from the dashboard bridge, segment rotation,
 * restarts after a settings change, failure retries, sticky restarts and the retention cleanup.
 * The service keeps its running flag, status text and current recording name in static fields,
 * which setUp resets. CameraX is a process-wide singleton, so it is reset before and after each
 * test. Starts only finish after settle() runs the posted work and advances past the recorder's
 * delayed start.
 */
package br.com.zalnevel.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Range;

import androidx.camera.lifecycle.ProcessCameraProvider;

import app.overlay.BetaHelper;
import app.overlay.DashcamStorage;
import app.overlay.JsBridge;
import app.overlay.OfferUtils;

import java.time.Duration;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DashcamServiceTest {
   /**
    * Matches the action the bridge puts on its start intent, which the tests compare against the
    * started intents.
    */
   private static final String START = "br.com.zalnevel.driver.DASHCAM_START";

   private Application app;
   private ServiceController<DashcamService> controller;

   @Before
   public void setUp() {
      this.app = RuntimeEnvironment.getApplication();
      // Camera and microphone are granted up front so that no start here is refused for lack of
      // permissions.
      shadowOf(this.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
      resetCamera();
      // These statics outlive a destroyed service, so without this reset one test's status or
      // running flag would leak into the next.
      DashcamService.running = false;
      DashcamService.recordingName = "";
      DashcamService.status = "Desativada";
   }

   @After
   public void tearDown() {
      // A service still recording at the end is destroyed, so its open segment is closed.
      if (this.controller != null) this.controller.destroy();
      resetCamera();
   }

   /** Unbinds and forgets the process-wide CameraX, so the next start reads the cameras afresh. */
   private static void resetCamera() {
      ProcessCameraProvider.g.f();
      ProcessCameraProvider.g.b_2 = null;
      ProcessCameraProvider.g.mCameraX = null;
   }

   /**
    * Each fps range is passed as a Range of Integer; the cast turns the varargs array into the
    * typed array that the characteristics key expects.
    */
   private void addCamera(String id, int facing, Range<?>... fps) {
      CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
      ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
      shadow.set(CameraCharacteristics.LENS_FACING, facing);
      shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, (Range<Integer>[]) fps);
      shadowOf((CameraManager) this.app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
   }

   private void addFrontCamera() {
      this.addCamera("1", CameraMetadata.LENS_FACING_FRONT, new Range<>(15, 30), new Range<>(24, 60));
   }

   /** Runs the posted start, the camera callback and the 650 ms delayed start of the recorder. */
   private static void settle(long millis) {
      // idle() runs only what is already queued; idleFor then moves the clock forward, so anything
      // posted along the way with a delay inside that span also runs.
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   private DashcamService startService(Intent intent) {
      // Flags 0 and start id 1. Later commands sent to the same controller use start id 2.
      this.controller = Robolectric.buildService(DashcamService.class, intent).create().startCommand(0, 1);
      settle(700);
      return this.controller.get();
   }

   private DashcamService startEnabled() {
      BetaHelper.setDashcamEnabled(this.app, true);
      return this.startService(new Intent(this.app, DashcamService.class).setAction(START));
   }

   private static ShadowMediaRecorder recorderOf(DashcamService service) {
      MediaRecorder recorder = service.getRecorder();
      assertNotNull("recorder", recorder);
      return shadowOf(recorder);
   }

   private int rowCount() {
      // Counts every video row, pending ones included. The rotation test relies on this: its
      // in-progress segment is counted here but not by listRecordings().
      try (Cursor c = this.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
         return c == null ? 0 : c.getCount();
      }
   }

   /**
    * DATE_ADDED is in seconds, so the age is subtracted as days times 86,400; for example, 10 days
    * is 864,000 s before now. A pending value of 1 marks the clip as still being written.
    */
   public static Uri insertClip(Context context, String name, String path, long ageDays, int pending) {
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
      values.put(MediaStore.MediaColumns.IS_PENDING, pending);
      Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      ContentValues added = new ContentValues();
      added.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L - ageDays * 86_400L);
      resolver.update(uri, added, null, null);
      return uri;
   }

   // The page's switch turns the dashcam on (service started, recording) and off (service stopped).
   @Test
   public void dashboardSwitchStartsAndStopsTheDashcam() {
      this.addFrontCamera();
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
      JsBridge bridge = new JsBridge(activity);
      bridge.setDashcamEnabled(true);
      assertTrue(BetaHelper.isDashcamEnabled(this.app));
      // The bridge only records the started service intent; the test then runs the service itself
      // with that same intent.
      Intent start = shadowOf(this.app).getNextStartedService();
      assertEquals(START, start.getAction());
      DashcamService service = this.startService(start);
      assertTrue(DashcamService.running);
      assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderOf(service).getState());

      bridge.setDashcamEnabled(false);
      Intent stop = shadowOf(this.app).getNextStartedService();
      assertEquals(DashcamService.ACTION_STOP, stop.getAction());
      // The stop intent goes to the running instance as its second command.
      this.controller.withIntent(stop).startCommand(0, 2);
      assertFalse(BetaHelper.isDashcamEnabled(this.app));
      assertTrue(shadowOf(service).isStoppedBySelf());
      assertFalse(DashcamService.running);
      assertEquals("Desativada", DashcamService.status);
      assertNull(service.getRecorder());
      // The segment recorded until the stop is kept and listed.
      assertEquals(1, DashcamStorage.listRecordings(this.app).length());
   }

   // Notification, recorder fed by a virtual display showing the camera preview, status in state.
   @Test
   public void recordsTheFrontCameraInTheForeground() throws Exception {
      this.addFrontCamera();
      DashcamService service = this.startEnabled();
      assertEquals(DashcamService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
      ShadowMediaRecorder recorder = recorderOf(service);
      assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
      // Default resolution index 0 is 854x480, portrait 480x854; 60 fps from [24,60]; 2.5 Mbps x 1.5.
      assertEquals(480, recorder.getVideoWidth());
      assertEquals(854, recorder.getVideoHeight());
      assertEquals(60, recorder.getVideoFrameRate());
      assertEquals(3_750_000, recorder.getVideoEncodingBitRate());
      // 60,000 ms means a new segment begins every minute under the default settings.
      assertEquals(60_000, recorder.getMaxDuration());
      assertNotNull(service.getVirtualDisplay());
      assertTrue(service.getPreviewDialog().isShowing());
      // Only the first 13 characters are compared, because the watermark goes on with text that
      // changes.
      assertEquals("Evo Driver · ", service.getPreviewDialog().watermark.getText().toString().substring(0, 13));
      // The status JSON's "dashcam" object mirrors the service's static state and the size
      // actually chosen.
      JSONObject state = OfferUtils.buildStatusJson(this.app).getJSONObject("dashcam");
      assertTrue(state.getBoolean("running"));
      assertEquals("Gravando", state.getString("status"));
      assertEquals(480, state.getInt("actualWidth"));
      assertTrue(state.getString("recordingName").startsWith("EvoDriver_"));
      assertEquals("Gravando pela câmera frontal", shadowOf(service.getSystemService(NotificationManager.class))
            .getNotification(DashcamService.NOTIFICATION_ID).extras.getString("android.text"));
   }

   // At the maximum duration the finished segment is kept and a new one starts.
   @Test
   public void maxDurationRotatesKeepingTheFinishedSegment() {
      this.addFrontCamera();
      DashcamService service = this.startEnabled();
      MediaRecorder first = service.getRecorder();
      assertEquals(0, DashcamStorage.listRecordings(this.app).length());
      // The info listener is fired just as the recorder would fire it at its time limit;
      // settle(700) then runs the delayed start of the next recorder.
      shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
      settle(700);
      assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
      assertNotSame(first, service.getRecorder());
      assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderOf(service).getState());
      // One finished segment is listed, while two MediaStore rows exist: the finished one and the
      // new one still being recorded.
      assertEquals(1, DashcamStorage.listRecordings(this.app).length());
      assertEquals(2, this.rowCount());
   }

   // Saving new settings while recording restarts with them and keeps the running segment.
   @Test
   public void savedSettingsRestartTheRecording() {
      this.addFrontCamera();
      DashcamService service = this.startEnabled();
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
      // Saving returns true and sends a restart intent rather than changing the running recorder
      // in place.
      assertTrue(new JsBridge(activity).saveDashcamConfig(2, 1, 1));
      Intent restart = shadowOf(this.app).getNextStartedService();
      assertEquals(DashcamService.ACTION_RESTART, restart.getAction());
      this.controller.withIntent(restart).startCommand(0, 2);
      settle(700);
      ShadowMediaRecorder recorder = recorderOf(service);
      assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
      // After the restart the recorder uses the new settings: 720x1280 and a five-minute limit of
      // 300,000 ms.
      assertEquals(720, recorder.getVideoWidth());
      assertEquals(1280, recorder.getVideoHeight());
      assertEquals(5 * 60_000, recorder.getMaxDuration());
      // The segment cut short by the restart is kept as a finished recording.
      assertEquals(1, DashcamStorage.listRecordings(this.app).length());
   }

   // A second start while the first is still preparing (onResume sends one each time) makes no second segment.
   @Test
   public void repeatedStartWhilePreparingKeepsOneAttempt() {
      this.addFrontCamera();
      BetaHelper.setDashcamEnabled(this.app, true);
      Intent start = new Intent(this.app, DashcamService.class).setAction(START);
      this.controller = Robolectric.buildService(DashcamService.class, start).create().startCommand(0, 1);
      // idle() without advancing the clock runs the posted start but not the recorder's 650 ms
      // delayed start, so the second command arrives while the first attempt is still preparing.
      shadowOf(Looper.getMainLooper()).idle();
      this.controller.startCommand(0, 2);
      settle(700);
      assertTrue(DashcamService.running);
      // A single MediaStore row shows that the repeated start created no second file.
      assertEquals(1, this.rowCount());
   }

   // Without a front camera the attempt fails with the message, leaves no file and retries 5 s later.
   @Test
   public void noFrontCameraFailsCleanlyAndRetries() {
      // Only a back camera exists, so looking for the front camera fails.
      this.addCamera("0", CameraMetadata.LENS_FACING_BACK, new Range<>(15, 30));
      DashcamService service = this.startEnabled();
      assertFalse(DashcamService.running);
      assertEquals("Não foi possível abrir a câmera frontal: Câmera frontal não encontrada", DashcamService.status);
      assertNull(service.getRecorder());
      assertEquals(0, this.rowCount());
      // The retry finds the camera added meanwhile.
      this.addFrontCamera();
      // CameraX is reset so that the retry reads the camera list again and sees the front camera.
      resetCamera();
      // 5000 ms reaches the retry; the extra 700 ms covers the recorder's delayed start after it.
      settle(5000);
      settle(700);
      assertTrue(DashcamService.running);
   }

   // A recorder error discards the partial file and starts again after 5 s.
   @Test
   public void recorderErrorDiscardsAndRetries() {
      this.addFrontCamera();
      DashcamService service = this.startEnabled();
      MediaRecorder recorder = service.getRecorder();
      // The error listener is fired just as the recorder would report a failure.
      shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(DashcamService.running);
      // No rows remain, so the partial file was removed rather than left pending.
      assertEquals(0, this.rowCount());
      settle(5000);
      settle(700);
      assertTrue(DashcamService.running);
      // Nothing is listed, because the segment from the retry is still in progress.
      assertEquals(0, DashcamStorage.listRecordings(this.app).length());
   }

   // A sticky restart gives a null intent: it starts recording; destroying keeps the segment and removes the notification.
   @Test
   public void stickyRestartRecordsAndDestroyCleansUp() {
      this.addFrontCamera();
      BetaHelper.setDashcamEnabled(this.app, true);
      this.controller = Robolectric.buildService(DashcamService.class).create();
      DashcamService service = this.controller.get();
      // A null intent with the retry flag is what a sticky restart delivers; the service asks to
      // stay sticky and starts recording anyway.
      assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1));
      settle(700);
      assertTrue(DashcamService.running);
      this.controller.destroy();
      // Cleared so that tearDown does not destroy the service a second time.
      this.controller = null;
      assertFalse(DashcamService.running);
      // A destroy leaves the status "Parada", while a stop action leaves "Desativada", as the
      // switch test shows.
      assertEquals("Parada", DashcamService.status);
      assertEquals(1, DashcamStorage.listRecordings(this.app).length());
      assertEquals(0, shadowOf(service.getSystemService(NotificationManager.class)).size());
   }

   // Retention removes only finished, unprotected dashcam clips older than the setting; 0 days keeps all.
   @Test
   public void retentionDeletesOnlyOldUnprotectedClips() throws Exception {
      // Six clips, each differing from "old" in one way: protected folder, 1 day old, still
      // pending, another name prefix, or the name now being recorded.
      Uri old = insertClip(this.app, "EvoDriver_20240101_000000.mp4", DashcamStorage.dashcamPath, 10, 0);
      insertClip(this.app, "EvoDriver_20240101_000001.mp4", DashcamStorage.protectedPath, 10, 0);
      insertClip(this.app, "EvoDriver_20240101_000002.mp4", DashcamStorage.dashcamPath, 1, 0);
      insertClip(this.app, "EvoDriver_20240101_000003.mp4", DashcamStorage.dashcamPath, 10, 1);
      insertClip(this.app, "Other_20240101_000004.mp4", DashcamStorage.dashcamPath, 10, 0);
      insertClip(this.app, "EvoDriver_20240101_000005.mp4", DashcamStorage.dashcamPath, 10, 0);
      DashcamService.recordingName = "EvoDriver_20240101_000005.mp4";
      OfferUtils.prefs(this.app).edit().putInt("dashcamRetentionIndex", 4).commit();
      // With this setting nothing is deleted and all six rows remain.
      DashcamStorage.deleteExpired(this.app);
      assertEquals(6, this.rowCount());
      OfferUtils.prefs(this.app).edit().putInt("dashcamRetentionIndex", 1).commit();
      DashcamStorage.deleteExpired(this.app);
      // Only "old" goes: it is the single clip that is finished, unprotected, past the limit, has
      // the dashcam name prefix and is not the current recording.
      assertEquals(5, this.rowCount());
      assertFalse(DashcamStorage.isDashcamMedia(this.app, old));
   }
}
