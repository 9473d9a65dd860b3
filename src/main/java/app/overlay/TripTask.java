/*
 * Runnable for the trip service: type 0 begins the scheduled rescan, and any other type runs one
 * offer-reading pass. A pass collects ride offers into a map with string keys, from recently
 * merged offers, each app window, the active window, remembered hierarchy offers and merged offers
 * again. It then builds a fingerprint from the sorted keys. A new fingerprint must be seen on two
 * passes unless its offers are already complete, and a fingerprint already published is published
 * again with no added keys. Each path that leaves the pass schedules the next one, with a delay
 * chosen by platform and outcome.
 */
package app.overlay;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TripTask implements Runnable {
    public final int type;
    public final TripService service;

    public TripTask(TripService service, int type) {
        super();
        this.type = type;
        this.service = service;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0: {
                this.service.beginScheduledRescan();
                return;
            }
            default: {
                TripService service = this.service;
                // The flag is cleared at the start because this run is the scheduled pass.
                service.scanScheduled = false;
                service.offerScrapStartTime = 0L;
                // Authorization is read again on every pass.
                service.authorized = BetaHelper.isAuthorized(service);
                // Without the capability the pass ends here and schedules nothing itself.
                if (!service.hasAccessibilityCapability()) {
                    service.handleMissingCapability();
                    return;
                }
                // While the legal notice is showing, reading pauses, offer state and both
                // fingerprints are emptied, and the pass retries after 1000 ms.
                if (MainActivity.showBlockingLegalNotice) {
                    service.pauseReading();
                    service.clearOfferState();
                    service.currentFingerprint = "";
                    service.lastParsedFingerprint = "";
                    service.scheduleScan(1000L);
                    return;
                }
                service.scrapState = "offer";
                // The map keeps insertion order, and the first offer added later names the app in
                // the status text.
                LinkedHashMap map = new LinkedHashMap();
                boolean usedMerged = false;
                // incomplete is set by cached offers or by a parser that reports a change, and it
                // picks the incomplete-card status when the map ends up empty.
                boolean incomplete = false;
                // found records that a supported platform was seen, even when it yielded no
                // offers.
                boolean found = false;
                Platform platform = null;
                // Offers merged shortly before are reused instead of reading the windows again.
                synchronized (service.mergedOffers) {
                    // Reuse is limited to offers merged at most 900 ms ago on the wall clock, and
                    // the same lock guards the 2500 ms merge step further on.
                    if (System.currentTimeMillis() - service.mergedOfferTime <= 900L) {
                        Platform mergedSource = service.lastMergedSource;
                        // Reuse needs a 99 source, or an Uber source with no fingerprint parsed
                        // yet, and offers that hasCompleteOffers accepts.
                        if ((mergedSource == Platform.NINETYNINE
                                || mergedSource == Platform.UBER && service.lastParsedFingerprint.length() == 0)
                                && TripService.hasCompleteOffers(service.mergedOffers.values())) {
                            for (Object offer : service.mergedOffers.values()) {
                                BetaHelper.addOffer(map, (RideOffer) offer);
                            }
                            platform = service.lastMergedSource;
                            usedMerged = true;
                            incomplete = true;
                            found = true;
                        }
                    }
                }
                try {
                    List windows;
                    try {
                        windows = service.getWindows();
                    } catch (RuntimeException e) {
                        // A throwing or null getWindows falls back to CollectionsKt.emptyList(), so the pass still
                        // reaches the active-window and fallback steps.
                        windows = CollectionsKt.emptyList();
                    }
                    if (windows == null) {
                        windows = CollectionsKt.emptyList();
                    }
                    // When merged offers were reused, the windows are only recycled and never
                    // parsed.
                    if (usedMerged) {
                        for (Object window : windows) {
                            AccessibilityWindowInfo info = (AccessibilityWindowInfo) window;
                            try {
                                info.recycle();
                            } catch (RuntimeException ignored) {
                            }
                        }
                    } else {
                        for (Object window : windows) {
                            AccessibilityWindowInfo info = (AccessibilityWindowInfo) window;
                            try {
                                AccessibilityNodeInfo root = info.getRoot();
                                if (root == null) {
                                    continue;
                                }
                                try {
                                    // A window whose package maps to no supported platform is
                                    // skipped.
                                    Platform windowPlatform = OfferUtils.findByName(root.getPackageName());
                                    // accessibility overlays are only read for Uber
                                    if (info.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY && windowPlatform != Platform.UBER) {
                                        continue;
                                    }
                                    if (windowPlatform == null) {
                                        continue;
                                    }
                                    // The first supported window sets the platform for the pass,
                                    // and later windows of other platforms still add offers.
                                    if (platform == null) {
                                        platform = windowPlatform;
                                    }
                                    found = true;
                                    ScanResult result = service.parseOfferTree(root, windowPlatform);
                                    incomplete |= result.changed;
                                    for (Object offer : result.items) {
                                        BetaHelper.addOffer(map, (RideOffer) offer);
                                    }
                                } finally {
                                    // The root is recycled in finally so it is released even when
                                    // parsing throws; the window is released in the outer finally.
                                    root.recycle();
                                }
                            } catch (RuntimeException ignored) {
                                // a window that cannot be read is skipped
                            } finally {
                                info.recycle();
                            }
                        }
                        // The active window is read only when no window gave an offer, and its
                        // platform then replaces any earlier one.
                        if (map.isEmpty()) {
                            AccessibilityNodeInfo rootInActiveWindow = service.getRootInActiveWindow();
                            if (rootInActiveWindow != null) {
                                try {
                                    Platform activePlatform = OfferUtils.findByName(rootInActiveWindow.getPackageName());
                                    if (activePlatform != null) {
                                        platform = activePlatform;
                                        ScanResult result = service.parseOfferTree(rootInActiveWindow, activePlatform);
                                        incomplete = result.changed | incomplete;
                                        for (Object offer : result.items) {
                                            BetaHelper.addOffer(map, (RideOffer) offer);
                                        }
                                        found = true;
                                    }
                                } finally {
                                    rootInActiveWindow.recycle();
                                }
                            }
                        }
                    }
                    boolean partial = platform == Platform.NINETYNINE && TripService.hasPartialOffers(map.values());
                    // An Uber pass with offers leaves the waiting state as it is; otherwise
                    // waiting is set when there are no offers or only partial 99 data.
                    if (platform != Platform.UBER || map.isEmpty()) {
                        service.setWaiting(map.isEmpty() || partial);
                    }
                    String scrapState = service.scrapState;
                    // Partial 99 offers are remembered while hierarchyFailures is non-negative and
                    // the hierarchy wait began at most 5000 ms ago.
                    if (!map.isEmpty() && partial && service.hierarchyFailures >= 0
                            && SystemClock.elapsedRealtime() - service.hierarchyWaitStartTime <= 5000L) {
                        service.rememberHierarchyOffers(map);
                    }
                    boolean fromHierarchy = false;
                    // Offers kept from the hierarchy fallback fill an empty read for a few seconds.
                    if (map.isEmpty() && service.hierarchyFailures >= 0
                            && SystemClock.elapsedRealtime() - service.hierarchyWaitStartTime <= 5000L) {
                        for (Object offer : service.hierarchyOffers) {
                            BetaHelper.addOffer(map, (RideOffer) offer);
                        }
                        // Only a non-empty remembered list replaces scrapState and platform and
                        // marks the pass as coming from the hierarchy.
                        if (!service.hierarchyOffers.isEmpty()) {
                            scrapState = service.hierarchyScrapState;
                            platform = service.hierarchySource;
                            fromHierarchy = true;
                            incomplete = true;
                            found = true;
                        }
                    }
                    synchronized (service.mergedOffers) {
                        // Merged offers up to 2500 ms old are added here; older ones are discarded
                        // along with their source. For example, offers merged 1200 ms ago are too
                        // old for the reuse above, so the windows are read and those offers are
                        // still added here.
                        if (System.currentTimeMillis() - service.mergedOfferTime <= 2500L) {
                            for (Object offer : service.mergedOffers.values()) {
                                BetaHelper.addOffer(map, (RideOffer) offer);
                            }
                            if (!service.mergedOffers.isEmpty()) {
                                // Merged offers set the platform only when nothing else did.
                                if (platform == null) {
                                    platform = service.lastMergedSource;
                                }
                                incomplete = true;
                                found = true;
                            }
                        } else if (!service.mergedOffers.isEmpty()) {
                            service.mergedOffers.clear();
                            service.lastMergedSource = null;
                        }
                    }
                    String platformName;
                    if (found) {
                        if (platform == null) {
                            // A pass that found something without a platform falls back to a
                            // generic app name.
                            platformName = "App de transporte";
                        } else {
                            platformName = platform.displayName;
                        }
                    } else {
                        // With nothing found, a likely visible offer is retried in 150 ms.
                        // Otherwise both fingerprints, the empty-pass count and the seen keys are
                        // reset, the card is hidden only when the overlay is not showing, and the
                        // next pass waits 1200 ms.
                        if (service.isProbablyVisibleTransportOffer()) {
                            service.scheduleScan(150L);
                            return;
                        }
                        service.currentFingerprint = "";
                        service.lastParsedFingerprint = "";
                        service.consecutiveEmptyPasses = 0;
                        service.scrapStartText.clear();
                        TripOverlay view = service.overlay;
                        if (view != null && !view.isShowing()) {
                            service.hideOfferCard();
                        }
                        service.updateStatus("Aguardando Uber, 99, inDrive ou Urbano Norte");
                        service.scheduleScan(1200L);
                        return;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // lastRead and lastPlatform are written at most once per second for the same
                    // platform, and at once when the platform changes. For example, two reads of
                    // one platform at 0 and 600 ms write only once.
                    if (elapsedRealtime - service.touchedAt >= 1000L || !platformName.equals(service.touchedPlatform)) {
                        OfferUtils.prefs(service).edit().putLong("lastRead", System.currentTimeMillis())
                                .putString("lastPlatform", platformName).apply();
                        service.touchedAt = elapsedRealtime;
                        service.touchedPlatform = platformName;
                    }
                    // 180 stays in use for 99 passes with offers and for empty Uber passes while
                    // an Uber scan is running.
                    int delay = 180;
                    int idleDelay = 700;
                    if (map.isEmpty()) {
                        service.currentFingerprint = "";
                        // The card is hidden and state cleared only on the second empty pass in a
                        // row, with no likely visible offer and no Uber scan in flight, so a
                        // single missed read does not drop the card.
                        if (++service.consecutiveEmptyPasses >= 2 && !service.isProbablyVisibleTransportOffer()
                                && !(platform == Platform.UBER && service.uberScanRunning)) {
                            TripOverlay view = service.overlay;
                            if (view != null && !view.isShowing()) {
                                service.hideOfferCard();
                            }
                            service.lastParsedFingerprint = "";
                            service.scrapStartText.clear();
                        }
                        service.updateStatus(incomplete ? "Cart\u00e3o incompleto ou texto n\u00e3o disponibilizado por " + platformName
                                : platformName + " vis\u00edvel \u2022 aguardando oferta");
                        // Empty 99 passes poll at 110 ms within 2500 ms of a fast offer or while
                        // an offer is likely visible, and at 400 ms otherwise.
                        if (platform == Platform.NINETYNINE) {
                            if (System.currentTimeMillis() - service.lastFastOfferAt <= 2500L
                                    || service.isProbablyVisibleTransportOffer()) {
                                delay = 110;
                            } else {
                                delay = 400;
                            }
                        } else if (platform != Platform.UBER || !service.uberScanRunning) {
                            delay = 700;
                        }
                        service.scheduleScan(delay);
                        return;
                    }
                    service.consecutiveEmptyPasses = 0;
                    service.emptyOfferSince = SystemClock.elapsedRealtime();
                    ArrayList keys = new ArrayList();
                    // Null keys are dropped, and sorting the rest makes the same offers give the
                    // same fingerprint whatever order they were read in.
                    for (Object key : map.keySet()) {
                        if (key != null) {
                            keys.add(key);
                        }
                    }
                    List sortedKeys;
                    if (keys.size() <= 1) {
                        sortedKeys = CollectionsKt.toList(keys);
                    } else {
                        Comparable[] comparables = (Comparable[]) keys.toArray(new Comparable[0]);
                        if (comparables.length > 1) {
                            Arrays.sort(comparables);
                        }
                        sortedKeys = Arrays.asList(comparables);
                    }
                    boolean fastConfirm = false;
                    StringBuilder builder = new StringBuilder();
                    // For 99 the scrapState and hierarchyFailures form a prefix, so a change in
                    // either yields a new fingerprint. For example, state "offer", failures 0 and
                    // keys a and b give "offer@0|a;b".
                    String fingerprint = builder.append(platform == Platform.NINETYNINE
                                    ? scrapState + "@" + service.hierarchyFailures + "|" : "")
                            .append(String.join(";", sortedKeys)).toString();
                    // Complete offers from Uber, and complete 99 offers not taken from the
                    // hierarchy fallback, skip the second confirming read.
                    if ((platform == Platform.UBER || platform == Platform.NINETYNINE && !fromHierarchy)
                            && TripService.hasCompleteOffers(map.values())) {
                        fastConfirm = true;
                    }
                    // A new fingerprint is confirmed by a second read unless the offer is already complete.
                    if (!Intrinsics.areEqual(fingerprint, service.currentFingerprint)) {
                        service.currentFingerprint = fingerprint;
                        if (!fastConfirm) {
                            // An unconfirmed new fingerprint is only stored and read again, after
                            // 35 ms for 99 or 100 ms otherwise, before anything is published.
                            service.scheduleScan(platform == Platform.NINETYNINE ? 35 : 100);
                            return;
                        }
                    }
                    // An unchanged fingerprint republishes with SetsKt.emptySet() in place of the added set
                    // and skips recordOffers. Partial 99 offers rescan after 160 ms, everything
                    // else after 700 ms.
                    if (Intrinsics.areEqual(fingerprint, service.lastParsedFingerprint)) {
                        service.publishOffers(new ArrayList<>(map.values()), SetsKt.emptySet(), fingerprint);
                        service.scheduleScan(platform == Platform.NINETYNINE && TripService.hasPartialOffers(map.values())
                                ? 160 : idleDelay);
                        return;
                    }
                    service.lastParsedFingerprint = fingerprint;
                    if (platform == Platform.UBER) {
                        // added keeps only keys missing from the last published set, and
                        // scrapStartText is then replaced with this pass's keys.
                        Set added = new HashSet<>(map.keySet());
                        added.removeAll(service.scrapStartText);
                        service.scrapStartText.clear();
                        service.scrapStartText.addAll(map.keySet());
                        service.updateStatus("Uber Driver \u2022 oferta analisada");
                        ArrayList offers = new ArrayList<>(map.values());
                        service.recordOffers(offers);
                        service.publishOffers(offers, added, fingerprint);
                        service.scheduleScan(700L);
                        return;
                    }
                    Set added = new HashSet<>(map.keySet());
                    added.removeAll(service.scrapStartText);
                    service.scrapStartText.clear();
                    service.scrapStartText.addAll(map.keySet());
                    // The status names the app of the first offer in insertion order.
                    RideOffer first = (RideOffer) map.values().iterator().next();
                    service.updateStatus(first.appName + " \u2022 oferta analisada");
                    ArrayList offers = new ArrayList<>(map.values());
                    service.recordOffers(offers);
                    service.publishOffers(offers, added, fingerprint);
                    // For 99, delay is still 180 here because the empty-map branch already
                    // returned; other platforms wait 700 ms.
                    service.scheduleScan(platform != Platform.NINETYNINE ? 700 : delay);
                    return;
                } catch (RuntimeException e) {
                    // Any runtime failure in the pass drops the current fingerprint so the next
                    // read must confirm again, and the pass retries after 700 ms.
                    service.currentFingerprint = "";
                    service.updateStatus("Leitura indispon\u00edvel \u2022 tentando novamente");
                    service.scheduleScan(700L);
                }
                return;
            }
        }
    }
}
