/*
 * Hosts a bundled HTML dashboard in a WebView that runs JavaScript but cannot load network
 * resources. Native calls are exposed to the page through a JsBridge named Driver, and a
 * RetryPanel overlay covers the page while it loads. Native results go back to the page as named
 * JSON events through sendEvent, which hands each one to the UI thread. onResume and onPause
 * bracket the active period: resume sets ready, arms the overlay timeout, posts refreshTask and
 * schedules periodicTask a minute later, while pause clears ready, bumps generation and cancels
 * them. Activity results drive recording deletion and the export and import of places as JSON
 * text.
 */
package br.com.zalnevel.driver;

import app.tasks.TaskRunnable;

import display.EdgeToEdgeWindow;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ui.BackDispatchCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.overlay.ServerResponseHandler;
import app.overlay.ScriptResultCallback;
import app.overlay.RecordingsLoader;
import app.overlay.InsetsListener;
import app.overlay.JsBridge;
import app.overlay.RefreshTask;
import app.overlay.DashboardWebClient;
import app.overlay.NightlifePlaces;
import app.overlay.RetryPanel;
import app.overlay.OfferUtils;
import app.overlay.BetaHelper;
import app.overlay.DashcamStorage;
import app.overlay.GeocodeDispatcher;
import app.overlay.UiAction;
import app.overlay.NamedThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.GeocoderCompat;

public final class MainActivity extends Activity {
   /**
    * Set in onResume and cleared in onPause; static and volatile, so code on other threads or in
    * other components can read it without holding this activity.
    */
   public static volatile boolean sActive = false;
   /**
    * True while the consent notice is open over the dashboard. Offer reading pauses meanwhile.
    */
   public static volatile boolean showBlockingLegalNotice = false;
   /**
    * Runs RecordingsLoader jobs one at a time on a single thread; onDestroy calls shutdownNow, so
    * queued loads are dropped and a running one is interrupted.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
   public WebView webView;
   public FrameLayout container;
   public RetryPanel overlay;
   /**
    * Posted with an 8000 ms delay whenever an overlay is present and the activity is ready; each
    * posting removes the previous one first, so at most one is pending.
    */
   public final UiAction overlayHideTask = new UiAction(this, 0);
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Together with pendingTripId, the input for startBackgroundSync, which does nothing while this
    * is null.
    */
   public String pendingPath;
   public long pendingTripId;
   /**
    * Set true when a loader is queued, and blocks further loaders while it stays true.
    */
   public boolean busy;
   public boolean pageLoaded;
   public boolean ready;
   /**
    * Holds the recording between requestDelete and the delete confirmation result, and is cleared
    * on both paths.
    */
   public Uri pendingDeleteUri;
   public boolean panelRequested;
   public String pendingMessage = "";
   /**
    * Incremented on every pause and on destroy, so a value captured earlier no longer matches
    * after either event.
    */
   public int generation;
   public boolean destroyed;
   /**
    * Consumed once by the permission result for request 7103; a result arriving while it is false
    * sends nothing.
    */
   public boolean pendingDashcamStart;
   /**
    * Must be set before the export document is chosen. It is written as UTF-8 when request 7101
    * returns, and a null value makes the write throw, which reports the export failure.
    */
   public String pendingExportText;
   /**
    * refreshTask is posted at once on resume and by refreshSnapshot; periodicTask is posted 60000
    * ms after each resume. Pause cancels both.
    */
   public final RefreshTask refreshTask = new RefreshTask(this, 1);
   public final RefreshTask periodicTask = new RefreshTask(this, 0);
   public GeocodeDispatcher backgroundWorker;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Owned by this activity: onDestroy marks it closed, clears its handler and shuts its
      // executor down.
      this.backgroundWorker = new GeocodeDispatcher(this);
      BetaHelper.clearUpdateFilesIfCurrentOrNewer(this);
      this.webView = new WebView(this);
      this.webView.setBackgroundColor(-16052718);
      FrameLayout layout = new FrameLayout(this);
      this.container = layout;
      layout.setBackgroundColor(-16052718);
      // The WebView is added before showOverlay runs, so the overlay becomes the later child of
      // the FrameLayout and draws on top of the page.
      this.container.addView(this.webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      this.setContentView(this.container);
      this.showOverlay();
      // Edge-to-edge window setup applies only from API 30; older devices keep the default window.
      if (Build.VERSION.SDK_INT >= 30) {
         EdgeToEdgeWindow.configureWindow(this.getWindow());
      }

      this.container.setOnApplyWindowInsetsListener(new InsetsListener());
      this.container.requestApplyInsets();
      this.webView.getSettings().setJavaScriptEnabled(true);
      // File and content access are off and network loads are blocked, yet the page still loads,
      // because android_asset URLs are not governed by the file access setting.
      this.webView.getSettings().setAllowFileAccess(false);
      this.webView.getSettings().setAllowContentAccess(false);
      this.webView.getSettings().setBlockNetworkLoads(true);
      this.webView.getSettings().setSupportZoom(false);
      this.webView.getSettings().setBuiltInZoomControls(false);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setUseWideViewPort(false);
      this.webView.setInitialScale(0);
      this.webView.setWebViewClient(new DashboardWebClient(this));
      this.webView.setWebChromeClient(new WebChromeClient());
      // The page reaches native code through the global Driver object; onDestroy removes it before
      // destroying the WebView.
      this.webView.addJavascriptInterface(new JsBridge(this), "Driver");
      // Until the page has been drawn, the overlay timeout may show the retry panel.
      this.panelRequested = true;
      this.webView.loadUrl("file:///android_asset/dashboard.html");
      // The system back dispatcher exists only from API 33; older devices reach onBackPressed
      // instead.
      if (Build.VERSION.SDK_INT >= 33) {
         GeocoderCompat.registerBackCallback(this.getOnBackInvokedDispatcher(), new BackDispatchCallback(1, this));
      }
   }

   /**
    * Builds the panel once and reuses it, so later calls only show its backdrop again and hide its
    * message box. During onCreate ready is still false, so no timer is armed there; onResume arms
    * it later because the overlay then exists.
    */
   public final void showOverlay() {
      if (!this.destroyed) {
         if (this.overlay == null) {
            this.overlay = new RetryPanel(this, new ServerResponseHandler(this, 1));
            if (this.container != null) {
               this.container.addView(this.overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
         }

         if (this.overlay != null) {
            this.overlay.backdrop.setVisibility(View.VISIBLE);
            RetryPanel panel = this.overlay;
            panel.messageBox.setVisibility(View.GONE);
            panel.setContentDescription("Carregando o painel do Evo Driver");
         }

         // The hide timer restarts only while resumed, so a call between pause and resume leaves
         // the overlay up until the next onResume.
         if (this.ready) {
            this.mainHandler.removeCallbacks(this.overlayHideTask);
            this.mainHandler.postDelayed(this.overlayHideTask, 8000L);
         }
      }
   }

   /**
    * Removing the pending refresh first keeps at most one refreshTask queued. A new one is posted
    * only when the activity is resumed and the page has loaded, so earlier calls just cancel.
    */
   public static final void refreshSnapshot(MainActivity activity) {
      if (!activity.destroyed) {
         activity.pendingMessage = "";
         activity.mainHandler.removeCallbacks(activity.refreshTask);
         if (activity.ready && activity.pageLoaded) {
            activity.mainHandler.post(activity.refreshTask);
         }
      }
   }

   /**
    * Nulling the field lets the next showOverlay build and attach a fresh panel; with no panel
    * present, only the timer is cancelled.
    */
   public final void removeOverlay() {
      this.mainHandler.removeCallbacks(this.overlayHideTask);
      RetryPanel panel = this.overlay;
      if (panel != null) {
         if (this.container != null) {
            this.container.removeView(this.overlay);
         }

         this.overlay = null;
      }
   }

   /**
    * Callable from worker threads because the TaskRunnable always runs on the UI thread; when
    * called on the UI thread, runOnUiThread runs it at once.
    */
   public final void sendEvent(String name, JSONObject payload) {
      this.runOnUiThread(new TaskRunnable(this, name, payload, 10));
   }

   /**
    * Builds an object with ok and message; a JSONException while building is swallowed, so no
    * event reaches the page in that case.
    */
   public final void sendDashcamResult(String message, boolean ok) {
      try {
         JSONObject result = new JSONObject();
         result.put("ok", ok);
         result.put("message", message);
         this.sendEvent("dashcamResult", result);
      } catch (JSONException e) {
      }
   }

   /**
    * Adds a cancelled flag, so the page can tell a declined confirmation, which has an empty
    * message, from a failed deletion.
    */
   public final void sendDeleteResult(boolean ok, boolean cancelled, String message) {
      try {
         JSONObject result = new JSONObject();
         result.put("ok", ok);
         result.put("cancelled", cancelled);
         result.put("message", message);
         this.sendEvent("dashcamDeleteResult", result);
      } catch (JSONException e) {
      }
   }

   public final void sendRiskTransferResult(String message, boolean ok) {
      try {
         JSONObject result = new JSONObject();
         result.put("ok", ok);
         result.put("message", message);
         this.sendEvent("riskTransferResult", result);
      } catch (JSONException e) {
      }
   }

   /**
    * Returns silently when destroyed, already busy or without a pending path; the caller gets no
    * event in those cases.
    */
   public final void startBackgroundSync() {
      if (!this.destroyed && !this.busy && this.pendingPath != null) {
         this.busy = true;
         RecordingsLoader loader = new RecordingsLoader(this, this.pendingTripId, this.pendingPath);
         this.executor.execute(loader);
      }
   }

   public final void startDashcam() {
      // Permissions are checked first, so a device without them never has the enabled flag stored.
      if (!OfferUtils.hasCapturePermissions(this)) {
         this.sendDashcamResult("Permita acesso à câmera frontal e ao microfone.", false);
         return;
      }
      // The flag is stored before the service starts because onResume restarts the service from
      // it; if the start throws, the flag is reset so later resumes do not retry.
      BetaHelper.setDashcamEnabled(this, true);

      try {
         Intent intent = new Intent(this, DashcamService.class).setAction("br.com.zalnevel.driver.DASHCAM_START");
         this.startForegroundService(intent);
         this.sendDashcamResult("Dashcam ativada.", true);
      } catch (Exception e) {
         BetaHelper.setDashcamEnabled(this, false);
         this.sendDashcamResult("Não foi possível iniciar a dashcam neste aparelho.", false);
      }
   }

   /**
    * The URI is stored before launching so onActivityResult can find it. Any exception while
    * building or launching the request clears it and returns false without sending an event.
    */
   public final boolean requestDelete(Uri uri) {
      try {
         this.pendingDeleteUri = uri;
         PendingIntent request = MediaStore.createDeleteRequest(this.getContentResolver(), CollectionsKt.listOf(uri));
         this.startIntentSenderForResult(request.getIntentSender(), 7104, null, 0, 0, 0);
         return true;
      } catch (Exception e) {
         this.pendingDeleteUri = null;
         return false;
      }
   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // 7104: MediaStore delete confirmation for a recording
      if (requestCode == 7104) {
         // Read and cleared before branching, so a later result cannot reuse a stale URI.
         Uri deleteUri = this.pendingDeleteUri;
         this.pendingDeleteUri = null;
         // Any result other than RESULT_OK is reported as cancelled, with an empty message.
         if (resultCode != Activity.RESULT_OK) {
            this.sendDeleteResult(false, true, "");
         } else if (deleteUri == null) {
            this.sendDeleteResult(false, false, "Não foi possível identificar a gravação.");
         } else {
            boolean deleted;
            // From API 30 the item may already be gone after confirmation, so it is deleted here
            // only if still present, and success means it is no longer dashcam media. Below 30,
            // success is either a true delete result or the item no longer being found: a false
            // delete with the item already gone still counts as deleted.
            if (Build.VERSION.SDK_INT >= 30) {
               if (DashcamStorage.isDashcamMedia(this, deleteUri)) {
                  DashcamStorage.deleteMediaUri(this, deleteUri);
               }

               deleted = !DashcamStorage.isDashcamMedia(this, deleteUri);
            } else {
               deleted = DashcamStorage.deleteMediaUri(this, deleteUri) || !DashcamStorage.isDashcamMedia(this, deleteUri);
            }

            String message;
            if (deleted) {
               message = "";
            } else {
               message = "Não foi possível excluir esta gravação.";
            }

            this.sendDeleteResult(deleted, false, message);
         }
      } else {
         Uri uri;
         if (data != null) {
            uri = data.getData();
         } else {
            uri = null;
         }

         // A cancelled picker or a result without a URI returns silently, and so do request codes
         // other than the two below.
         if (resultCode == Activity.RESULT_OK && uri != null) {
            // 7101: export places, 7102: import places
            if (requestCode != 7101 && requestCode != 7102) {
               return;
            }

            try {
               if (requestCode == 7101) {
                  // openOutputStream may return null; that case becomes an IOException so it
                  // reaches the export failure message.
                  OutputStream output = this.getContentResolver().openOutputStream(uri);
                  try {
                     if (output == null) {
                        throw new IOException();
                     }

                     String text = this.pendingExportText;
                     Charset charset = Charset.forName("UTF-8");
                     byte[] bytes = text.getBytes(charset);
                     output.write(bytes);
                  } catch (Throwable writeError) {
                     // closeFinally closes the stream and attaches any close error to the original
                     // one, which is then rethrown to the outer catch.
                     CloseableKt.closeFinally(output, writeError);
                     throw writeError;
                  }

                  // The success result is sent only after the stream is closed, so a failing close
                  // reports failure instead.
                  CloseableKt.closeFinally(output, null);
                  this.sendRiskTransferResult("Locais exportados com sucesso.", true);
                  return;
               }

               StringBuilder content = new StringBuilder();
               InputStream input = this.getContentResolver().openInputStream(uri);
               try {
                  // readLine drops line terminators, so lines are joined with no separator before
                  // parsing.
                  BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                  try {
                     while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                           break;
                        }

                        content.append(line);
                        // Reject oversized files
                        if (content.length() > 2000000) {
                           throw new IOException();
                        }
                     }
                  } catch (Throwable readError) {
                     CloseableKt.closeFinally(reader, readError);
                     throw readError;
                  }

                  CloseableKt.closeFinally(reader, null);
               } catch (Throwable streamError) {
                  // A null input stream makes the reader constructor throw; that error passes
                  // through here and ends in the invalid-file message.
                  CloseableKt.closeFinally(input, streamError);
                  throw streamError;
               }

               CloseableKt.closeFinally(input, null);
               // The whole text must be one JSON array; anything else throws and is reported as an
               // invalid file.
               JSONArray places = new JSONArray(content.toString());
               int length = places.length();
               int imported = 0;
               int skipped = 0;
               for (int index = 0; index < length; index++) {
                  // Elements that are not objects are ignored without being counted. Example:
                  // three objects, one of them rejected by saveReport, plus one number give
                  // imported 2 and skipped 1.
                  JSONObject place = places.optJSONObject(index);
                  if (place != null) {
                     if (NightlifePlaces.saveReport(this, place)) {
                        imported++;
                     } else {
                        skipped++;
                     }
                  }
               }

               // The result is reported as ok even when every object was skipped; only the suffix
               // changes.
               this.sendRiskTransferResult(imported + " local(is) importado(s)"
                       + (skipped > 0 ? "; " + skipped + " ignorado(s) por duplicidade ou formato inválido." : "."), true);
               return;
            } catch (Exception e) {
               String message;
               // The text is chosen by request code, so any exception during import, including
               // parse and size errors, gives the invalid-file message.
               if (requestCode == 7102) {
                  message = "Arquivo inválido ou incompatível.";
               } else {
                  message = "Não foi possível exportar os locais.";
               }

               this.sendRiskTransferResult(message, false);
            }
         }
      }
   }

   @Override
   public final void onBackPressed() {
      // After onDestroy the WebView is null, so back simply finishes.
      if (this.webView == null) {
         this.finish();
      } else {
         // The page decides whether it handled back; when the hook is undefined the script yields
         // false. The callback receives the result as a string.
         String script = "window.evoHandleBack?Boolean(window.evoHandleBack()):false";
         this.webView.evaluateJavascript(script, new ScriptResultCallback(this));
      }
   }

   @Override
   public final void onDestroy() {
      // Set first, so guarded methods such as showOverlay and startBackgroundSync do nothing
      // during teardown.
      this.destroyed = true;
      ++this.generation;
      this.executor.shutdownNow();
      if (this.backgroundWorker != null) {
         GeocodeDispatcher worker = this.backgroundWorker;
         worker.closed = true;
         worker.mainHandler.removeCallbacksAndMessages(null);
         worker.executor.shutdownNow();
      }

      // Clears every pending runnable on the main handler, including the refresh, periodic and
      // overlay tasks.
      this.mainHandler.removeCallbacksAndMessages(null);
      this.removeOverlay();
      this.container = null;
      if (this.webView != null) {
         // The bridge is removed before the WebView is destroyed, and the field is then nulled so
         // onBackPressed falls back to finish.
         this.webView.removeJavascriptInterface("Driver");
         this.webView.destroy();
         this.webView = null;
      }

      super.onDestroy();
   }

   @Override
   public final void onPause() {
      // Mirrors onResume: ready is cleared so showOverlay and refreshSnapshot stop posting work,
      // and all three delayed tasks are cancelled.
      sActive = false;
      this.ready = false;
      ++this.generation;
      this.pendingMessage = "";
      this.mainHandler.removeCallbacks(this.refreshTask);
      this.mainHandler.removeCallbacks(this.overlayHideTask);
      this.mainHandler.removeCallbacks(this.periodicTask);
      // The trip service is refreshed only after sActive has been cleared.
      if (TripService.instance != null) {
         TripService service = TripService.instance;
         if (service != null) {
            service.refreshState();
         }
      }

      super.onPause();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // 7103: camera and microphone permissions for the dashcam
      if (requestCode == 7103) {
         // The flag is read and cleared before the check, so one request starts the dashcam at
         // most once.
         boolean requested = this.pendingDashcamStart;
         this.pendingDashcamStart = false;
         if (requested && OfferUtils.hasCapturePermissions(this)) {
            this.startDashcam();
         } else if (requested) {
            this.sendDashcamResult("A dashcam precisa das permissões de câmera e microfone para gravar.", false);
         }
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      sActive = true;
      BetaHelper.clearUpdateFilesIfCurrentOrNewer(this);
      BetaHelper.clearUpdateFilesIfCurrentOrNewer(this);
      // An install prompt opens only when an update is required, a pending install is flagged, the
      // file exists in cache/updates and the app may request package installs. The intent uses
      // UpdateFileProvider's URI with a read grant, and any launch failure is ignored.
      if (BetaHelper.isUpdateRequired(this)) {
         SharedPreferences preferences = this.getSharedPreferences("app_update", Context.MODE_PRIVATE);
         if (preferences.getBoolean("pending_install", false) && (new File(new File(this.getCacheDir(), "updates"), "update.apk")).isFile() && this.getPackageManager().canRequestPackageInstalls()) {
            try {
               Uri apkUri = UpdateFileProvider.UPDATE_URI;
               Intent intent = new Intent("android.intent.action.VIEW", apkUri);
               intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
               this.startActivity(intent);
            } catch (Exception e) {
            }
         }
      }

      if (TripService.instance != null) {
         TripService service = TripService.instance;
         if (service != null) {
            service.refreshState();
         }
      }

      // ready is set before the timer so that showOverlay calls from now on also arm it; the timer
      // here is armed only if an overlay is still attached.
      this.ready = true;
      if (this.overlay != null) {
         this.mainHandler.removeCallbacks(this.overlayHideTask);
         this.mainHandler.postDelayed(this.overlayHideTask, 8000L);
      }

      // Posted directly rather than through refreshSnapshot, so it runs even before the page has
      // loaded.
      this.mainHandler.post(this.refreshTask);
      if (BetaHelper.isAuthorized(this)) {
         BetaHelper.checkBeta(this, true, new ServerResponseHandler(this, 0));
      }

      this.mainHandler.postDelayed(this.periodicTask, 60000L);
      // The dashcam service restarts on each resume while the stored flag is on and the
      // permissions are still granted.
      if (BetaHelper.isDashcamEnabled(this) && OfferUtils.hasCapturePermissions(this)) {
         Intent dashcamIntent = new Intent(this, DashcamService.class);
         dashcamIntent.setAction("br.com.zalnevel.driver.DASHCAM_START");
         this.startForegroundService(dashcamIntent);
      }

      (new Thread(new UiAction(this, 1), "evo-dashcam-cleanup")).start();
   }
}
