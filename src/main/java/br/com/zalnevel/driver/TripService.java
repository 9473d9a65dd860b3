package br.com.zalnevel.driver;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.overlay.ActiveCheck;
import app.overlay.AssistantBubble;
import app.overlay.BetaHelper;
import app.overlay.CaptureTask;
import app.overlay.CapturedTree;
import app.overlay.NodeEntry;
import app.overlay.OfferCaptureController;
import app.overlay.OfferUtils;
import app.overlay.Platform;
import app.overlay.ResultPublisher;
import app.overlay.RideOffer;
import app.overlay.ScanParams;
import app.overlay.ScanResult;
import app.overlay.ScreenText;
import app.overlay.TripOverlay;
import app.overlay.TripTask;

import camerasetup.DedupState;

import scan.NodeTextReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The accessibility service that reads ride offers from the supported driver apps' windows, shows
 * the evaluation popup and the assistant bubble, and records the offers in the history. The
 * reading pass itself is TripTask(this, 1); the background Uber scan ends in ResultPublisher; the
 * visual (screenshot and text recogniser) reading ends in CaptureTask kind 2.
 */
public final class TripService extends AccessibilityService {
   public static volatile TripService instance;

   public static final String CHANNEL_ID = "evo-reading";
   public static final int NOTIFICATION_ID = 4107;

   public final Handler handler = new Handler(Looper.getMainLooper());
   public TripOverlay overlay;
   public AssistantBubble bubble;

   public boolean stopped;
   public boolean destroyed;
   public int scanGeneration;

   // The one reading pass; scanScheduled and offerScrapStartTime (its uptime due time) are
   // cleared by TripTask when it runs.
   public final TripTask scanTask = new TripTask(this, 1);
   public boolean scanScheduled;
   public long offerScrapStartTime;

   public String currentFingerprint = "";
   public String lastParsedFingerprint = "";
   public String scrapState = "offer";

   public final LinkedHashMap<String, RideOffer> mergedOffers = new LinkedHashMap<>();
   public long mergedOfferTime;
   public Platform lastMergedSource;
   public long lastFastOfferAt;

   public int hierarchyFailures;
   public long hierarchyWaitStartTime;
   public List<RideOffer> hierarchyOffers = new ArrayList<>();
   public String hierarchyScrapState = "offer";
   public Platform hierarchySource;

   public int consecutiveEmptyPasses;
   public long emptyOfferSince;
   public final HashSet<String> scrapStartText = new HashSet<>();
   public long touchedAt;
   public String touchedPlatform = "";

   public boolean uberScanRunning;
   public int uberScanWindowId = -1;
   public boolean uberScanQueued;
   public final Map<Integer, ScanResult> windowResults = new HashMap<>();
   public final Map<Integer, Long> windowResultTimes = new HashMap<>();
   public final Map<Integer, Long> windowResultStamps = new HashMap<>();
   public final Map<Integer, Boolean> windowIsUber = new HashMap<>();
   public long lastChangeAt;

   public long ignoreUntil;

   public int offerSessionId;
   public int captureSequence;
   public long lastOfferHintAt;
   public final DedupState offerDedup = new DedupState();
   public final List<RideOffer> confirmedOffers = new ArrayList<>();
   public String screenCategory = "offer";
   public long lastOfferSeenAt;
   public OfferCaptureController captureController;
   // True while a reading pass waits for an offer: the visual capture loop runs only then.
   public boolean waiting;
   public Platform capturePlatform;
   public final Runnable captureTask = this::captureFrame;

   public ExecutorService backgroundExecutor;
   // BetaHelper.isAuthorized, read where a pass starts and where the state is refreshed.
   public boolean authorized;

   /**
    * True when every offer has fare, distance, time, pickup and dropoff. An empty collection is
    * not complete.
    */
   public static boolean hasCompleteOffers(Collection<RideOffer> offers) {
      return !offers.isEmpty() && !hasPartialOffers(offers);
   }

   /** True when any offer lacks fare, distance, time or an address. */
   public static boolean hasPartialOffers(Collection<RideOffer> offers) {
      for (RideOffer offer : offers) {
         if (!isComplete(offer)) {
            return true;
         }
      }
      return false;
   }

   public static boolean isComplete(RideOffer offer) {
      return offer.fare > 0.0 && offer.km > 0.0 && offer.minutes > 0.0
            && offer.pickupAddress.length() > 0 && offer.dropoffAddress.length() > 0;
   }

   @Override
   protected void onServiceConnected() {
      super.onServiceConnected();
      instance = this;
      this.stopped = false;
      this.destroyed = false;
      this.backgroundExecutor = Executors.newSingleThreadExecutor();
      this.overlay = new TripOverlay(this);
      this.bubble = new AssistantBubble(this);
      this.captureController = new OfferCaptureController(this);
      this.refreshState();
      this.refreshNotification();
   }

   @Override
   public void onAccessibilityEvent(AccessibilityEvent event) {
      if (event == null || this.stopped) {
         return;
      }
      // Removing our own windows (popup, panel, bubble) must not start a pass.
      if (SystemClock.elapsedRealtime() < this.ignoreUntil) {
         return;
      }
      Platform platform = OfferUtils.findByName(event.getPackageName());
      if (platform == null || !this.hasAccessibilityCapability()) {
         return;
      }
      for (CharSequence text : event.getText()) {
         if (text != null && text.toString().contains("R$")) {
            this.lastOfferHintAt = System.currentTimeMillis();
            break;
         }
      }
      if (platform == Platform.UBER && !this.uberScanQueued) {
         this.uberScanQueued = true;
         this.handler.post(new TripTask(this, 0));
      }
      this.scheduleScan(platform == Platform.NINETYNINE ? 35L : 80L);
   }

   @Override
   public void onInterrupt() {
   }

   @Override
   public boolean onUnbind(Intent intent) {
      this.shutdown();
      return super.onUnbind(intent);
   }

   @Override
   public void onDestroy() {
      this.shutdown();
      super.onDestroy();
   }

   public void shutdown() {
      this.stopped = true;
      this.destroyed = true;
      ++this.scanGeneration;
      ++this.offerSessionId;
      this.hideOverlay();
      this.handler.removeCallbacksAndMessages(null);
      this.scanScheduled = false;
      if (this.backgroundExecutor != null) {
         this.backgroundExecutor.shutdownNow();
      }
      if (this.captureController != null) {
         this.captureController.executor.shutdownNow();
      }
      if (instance == this) {
         instance = null;
      }
      try {
         ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
      } catch (RuntimeException ignored) {
      }
   }

   /**
    * Posts the one reading pass after delayMs, keeping the earliest pending time. Nothing is
    * posted once the service is stopped.
    */
   public void scheduleScan(long delayMs) {
      if (this.stopped) {
         return;
      }
      long due = SystemClock.uptimeMillis() + Math.max(0L, delayMs);
      if (this.scanScheduled && this.offerScrapStartTime <= due) {
         return;
      }
      this.handler.removeCallbacks(this.scanTask);
      this.scanScheduled = true;
      this.offerScrapStartTime = due;
      this.handler.postAtTime(this.scanTask, due);
   }

   /**
    * Starts the queued background scan of the Uber window: the tree is read on the background
    * executor and the result handed to ResultPublisher on the main thread.
    */
   public void beginScheduledRescan() {
      if (this.stopped || this.uberScanRunning || !this.uberScanQueued || this.backgroundExecutor == null) {
         return;
      }
      if (!this.hasAccessibilityCapability() || MainActivity.showBlockingLegalNotice) {
         this.uberScanQueued = false;
         return;
      }
      int windowId = -1;
      AccessibilityNodeInfo uberRoot = null;
      List<AccessibilityWindowInfo> windows;
      try {
         windows = this.getWindows();
      } catch (RuntimeException e) {
         windows = null;
      }
      if (windows != null) {
         for (AccessibilityWindowInfo info : windows) {
            try {
               AccessibilityNodeInfo root = uberRoot == null ? info.getRoot() : null;
               if (root != null) {
                  if (OfferUtils.findByName(root.getPackageName()) == Platform.UBER) {
                     uberRoot = root;
                     windowId = info.getId();
                  } else {
                     root.recycle();
                  }
               }
            } catch (RuntimeException ignored) {
            } finally {
               info.recycle();
            }
         }
      }
      if (uberRoot == null) {
         this.uberScanQueued = false;
         return;
      }
      this.uberScanRunning = true;
      this.uberScanWindowId = windowId;
      final int generation = this.scanGeneration;
      final long startedAt = SystemClock.elapsedRealtime();
      final NodeEntry entry = new NodeEntry(windowId, uberRoot, 2);
      final Long previousStamp = this.windowResultStamps.get(windowId);
      final TripService service = this;
      try {
         this.backgroundExecutor.execute(() -> {
            ScanResult result;
            long stamp = 0L;
            try {
               // captureTree recycles every node it walks, the root included.
               CapturedTree tree = BetaHelper.captureTree(entry.node, new NodeTextReader(service),
                     new ActiveCheck(service, generation, startedAt));
               stamp = tree.hash;
               result = BetaHelper.parseOffers(tree.screenText, Platform.UBER);
            } catch (RuntimeException e) {
               result = new ScanResult();
            }
            service.handler.post(new ResultPublisher(service, generation, startedAt, entry, result, stamp, previousStamp));
         });
      } catch (RuntimeException e) {
         this.uberScanRunning = false;
         this.uberScanWindowId = -1;
         this.uberScanQueued = false;
      }
   }

   /**
    * Reads one window's tree and parses its offers. The root stays the caller's to recycle: the
    * walk gets its own copy, since it recycles every node it visits.
    */
   public ScanResult parseOfferTree(AccessibilityNodeInfo root, Platform platform) {
      AccessibilityNodeInfo copy = AccessibilityNodeInfo.obtain(root);
      CapturedTree tree = BetaHelper.captureTree(copy, new NodeTextReader(this),
            new ActiveCheck(this, this.scanGeneration, SystemClock.elapsedRealtime()));
      if (platform == Platform.NINETYNINE && tree.screenText != null) {
         this.scrapState = BetaHelper.screenKind(flatten(tree.screenText, new StringBuilder()).toString());
      }
      return BetaHelper.parseOffers(tree.screenText, platform);
   }

   public static StringBuilder flatten(ScreenText node, StringBuilder out) {
      if (node.text.length() > 0) {
         out.append(node.text).append('\n');
      }
      for (ScreenText child : node.children) {
         flatten(child, out);
      }
      return out;
   }

   /** The node's text, or its content description when it has none. */
   public String readNodeText(AccessibilityNodeInfo node) {
      CharSequence text = node.getText();
      if (text == null || text.length() == 0) {
         text = node.getContentDescription();
      }
      return text == null ? "" : text.toString();
   }

   /** Replaces the merged offers with a background scan's result. */
   public void applyScanResult(ScanResult result, Platform platform) {
      synchronized (this.mergedOffers) {
         this.mergedOffers.clear();
         for (Object offer : result.items) {
            BetaHelper.addOffer(this.mergedOffers, (RideOffer) offer);
         }
         this.mergedOfferTime = System.currentTimeMillis();
         this.lastMergedSource = platform;
      }
   }

   /**
    * Reading is allowed with the service connected, beta access, reading enabled with consent, and
    * no required update.
    */
   public boolean hasAccessibilityCapability() {
      if (this.stopped || instance != this) {
         return false;
      }
      SharedPreferences prefs = OfferUtils.prefs(this);
      return this.authorized && prefs.getBoolean("enabled", false) && prefs.getBoolean("consent", false)
            && !BetaHelper.isUpdateRequired(this);
   }

   public void handleMissingCapability() {
      this.pauseReading();
      this.clearOfferState();
      this.currentFingerprint = "";
      this.lastParsedFingerprint = "";
      this.updateStatus(BetaHelper.isUpdateRequired(this) ? "Atualização obrigatória pendente" : "Leitura de ofertas desativada");
   }

   /** Stops the visual capture and hides the card. */
   public void pauseReading() {
      this.setWaiting(false);
      this.handler.removeCallbacks(this.scanTask);
      this.scanScheduled = false;
      this.hideOfferCard();
   }

   public void clearOfferState() {
      synchronized (this.mergedOffers) {
         this.mergedOffers.clear();
         this.lastMergedSource = null;
         this.mergedOfferTime = 0L;
      }
      this.hierarchyOffers = new ArrayList<>();
      this.hierarchySource = null;
      this.confirmedOffers.clear();
      this.offerDedup.keys.clear();
      this.offerDedup.lastSeenAt = 0L;
      this.scrapStartText.clear();
      this.consecutiveEmptyPasses = 0;
      this.lastOfferSeenAt = 0L;
   }

   /**
    * Waiting for an offer starts the visual capture loop (and the 5 s hierarchy fallback window);
    * an offer read from the windows stops it.
    */
   public void setWaiting(boolean waiting) {
      if (waiting == this.waiting) {
         return;
      }
      this.waiting = waiting;
      ++this.captureSequence;
      this.handler.removeCallbacks(this.captureTask);
      if (waiting) {
         this.hierarchyWaitStartTime = SystemClock.elapsedRealtime();
         this.hierarchyFailures = 0;
         if (this.captureController != null) {
            this.captureController.stopped = false;
         }
         this.scheduleNextCapture(0L);
      } else if (this.captureController != null) {
         this.captureController.stopped = true;
         this.captureController.busy = false;
      }
   }

   public void rememberHierarchyOffers(LinkedHashMap<String, RideOffer> offers) {
      this.hierarchyOffers = new ArrayList<>(offers.values());
      this.hierarchyScrapState = this.scrapState;
      this.hierarchySource = Platform.NINETYNINE;
   }

   /** An offer was confirmed, hinted at or changed on screen within the last 2.5 s. */
   public boolean isProbablyVisibleTransportOffer() {
      long now = SystemClock.elapsedRealtime();
      return this.lastOfferSeenAt != 0L && now - this.lastOfferSeenAt <= 2500L
            || this.lastOfferHintAt != 0L && System.currentTimeMillis() - this.lastOfferHintAt <= 2500L
            || this.lastChangeAt != 0L && now - this.lastChangeAt <= 2500L;
   }

   public void hideOfferCard() {
      TripOverlay overlay = this.overlay;
      if (overlay != null && !overlay.isShowing()) {
         overlay.handler.removeCallbacks(overlay.hideTask);
         overlay.dismiss(true);
      }
   }

   public void updateStatus(String status) {
      SharedPreferences prefs = OfferUtils.prefs(this);
      if (status.equals(prefs.getString("status", ""))) {
         return;
      }
      prefs.edit().putString("status", status).apply();
      this.refreshNotification();
   }

   /**
    * Shows the offers in the popup. With nothing added, only a popup already on screen is
    * refreshed, so an auto-hidden popup does not come back on every pass.
    */
   public void publishOffers(List<RideOffer> offers, Set<String> added, String fingerprint) {
      TripOverlay overlay = this.overlay;
      if (overlay == null) {
         return;
      }
      if (added.isEmpty() && overlay.view == null) {
         return;
      }
      overlay.setOffers(new ArrayList<>(offers), false);
   }

   /** Records the offers in the history off the main thread (CaptureTask kind 1). */
   public void recordOffers(List<RideOffer> offers) {
      HashSet<String> visibleKeys = new HashSet<>();
      for (RideOffer offer : offers) {
         visibleKeys.add(offer.key());
      }
      String platformName = offers.get(0).appName;
      try {
         this.backgroundExecutor.execute(new CaptureTask(this, this.offerSessionId, new ArrayList<>(offers), visibleKeys, platformName));
      } catch (RuntimeException ignored) {
      }
   }

   /** Hides the popup, the panel and the bubble, on the main thread (update checks call it from workers). */
   public void hideOverlay() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.handler.post(this::hideOverlay);
         return;
      }
      this.setWaiting(false);
      if (this.overlay != null) {
         this.overlay.handler.removeCallbacks(this.overlay.hideTask);
         this.overlay.dismiss(false);
      }
      if (this.bubble != null) {
         this.bubble.hideBubble(false);
      }
   }

   /** Shows the reading status while reading is enabled; removes it otherwise. */
   public void refreshNotification() {
      NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
      if (manager == null) {
         return;
      }
      SharedPreferences prefs = OfferUtils.prefs(this);
      boolean updateRequired = BetaHelper.isUpdateRequired(this);
      if (this.stopped || !updateRequired && !prefs.getBoolean("enabled", false)) {
         manager.cancel(NOTIFICATION_ID);
         return;
      }
      try {
         if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Leitura de ofertas", NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
         }
         Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
         builder.setSmallIcon(R.drawable.notification_small).setContentTitle("Evo Driver")
               .setContentText(updateRequired ? "Atualização obrigatória: abra o app para atualizar."
                     : prefs.getString("status", "Aguardando uma oferta"))
               .setContentIntent(pending).setOngoing(true).setOnlyAlertOnce(true);
         manager.notify(NOTIFICATION_ID, builder.build());
      } catch (RuntimeException ignored) {
         // without the notification permission the status stays in the dashboard only
      }
   }

   /**
    * Re-reads the prefs and the dashboard state: reading runs while allowed and the dashboard is
    * not in front; the bubble follows the same rule.
    */
   public void refreshState() {
      if (this.stopped) {
         return;
      }
      this.authorized = BetaHelper.isAuthorized(this);
      if (!this.hasAccessibilityCapability()) {
         this.handleMissingCapability();
      } else if (MainActivity.sActive) {
         this.pauseReading();
         this.updateStatus("Aguardando Uber, 99, inDrive ou Urbano Norte");
      } else {
         this.scheduleScan(0L);
      }
      this.refreshAssistant();
      this.refreshNotification();
   }

   /** Applies the assistantEnabled pref (default on); the bubble stays off during an update or over the dashboard. */
   public void refreshAssistant() {
      AssistantBubble bubble = this.bubble;
      if (bubble == null || this.stopped) {
         return;
      }
      if (OfferUtils.prefs(this).getBoolean("assistantEnabled", true) && !MainActivity.sActive && !BetaHelper.isUpdateRequired(this)) {
         bubble.showBubble();
      } else {
         bubble.hideBubble(true);
      }
   }

   public boolean isCapturing() {
      return this.waiting && !this.stopped && this.captureController != null && !this.captureController.stopped
            && Build.VERSION.SDK_INT >= 30;
   }

   /** Id of the window now in front; the visual result must come from the same window. */
   public int currentCaptureId() {
      AccessibilityNodeInfo root = this.getRootInActiveWindow();
      if (root == null) {
         throw new IllegalStateException("Nenhuma janela ativa");
      }
      try {
         return root.getWindowId();
      } finally {
         root.recycle();
      }
   }

   /**
    * Queues the next visual capture. Offers confirmed by the last frame are handed to the reading
    * pass first, once, as merged offers of the captured platform.
    */
   public void scheduleNextCapture(long delayMs) {
      if (!this.confirmedOffers.isEmpty() && this.capturePlatform != null) {
         synchronized (this.mergedOffers) {
            this.mergedOffers.clear();
            for (RideOffer offer : this.confirmedOffers) {
               BetaHelper.addOffer(this.mergedOffers, offer);
            }
            this.mergedOfferTime = System.currentTimeMillis();
            this.lastMergedSource = this.capturePlatform;
         }
         this.confirmedOffers.clear();
         this.lastFastOfferAt = System.currentTimeMillis();
         this.scheduleScan(0L);
      }
      this.handler.removeCallbacks(this.captureTask);
      if (this.isCapturing()) {
         this.handler.postDelayed(this.captureTask, delayMs);
      }
   }

   /** Takes one frame of the window in front when it belongs to a supported app. */
   public void captureFrame() {
      OfferCaptureController controller = this.captureController;
      if (!this.isCapturing() || controller.busy) {
         return;
      }
      if (MainActivity.sActive) {
         this.scheduleNextCapture(350L);
         return;
      }
      AccessibilityNodeInfo root = this.getRootInActiveWindow();
      Platform platform = null;
      int windowId = -1;
      if (root != null) {
         try {
            platform = OfferUtils.findByName(root.getPackageName());
            windowId = root.getWindowId();
         } finally {
            root.recycle();
         }
      }
      if (platform == null) {
         this.scheduleNextCapture(350L);
         return;
      }
      this.capturePlatform = platform;
      controller.capture(new ScanParams(this, this.captureSequence, windowId, SystemClock.elapsedRealtime(), platform));
   }
}
