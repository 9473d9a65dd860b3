/*
 * Hands one window's scan result back to the trip service. It first clears the Uber scan
 * in-progress flags. Only if the scan is still current does it cache the result per window, pass
 * Uber results on and schedule the next scan. A rescan is begun in every case.
 */
package app.overlay;

import android.os.SystemClock;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

public final class ResultPublisher implements Runnable {
    public final TripService service;
    public final int generation;
    public final long startedAt;
    public final NodeEntry entry;
    public final ScanResult result;
    public final long stamp;
    public final Long previousStamp;

    public ResultPublisher(TripService service, int generation, long startedAt, NodeEntry entry, ScanResult result, long stamp, Long previousStamp) {
        super();
        this.service = service;
        this.generation = generation;
        this.startedAt = startedAt;
        this.entry = entry;
        this.result = result;
        this.stamp = stamp;
        this.previousStamp = previousStamp;
    }

    @Override
    public void run() {
        TripService service = this.service;
        // These flags are cleared before the staleness check, so a late or stale result still
        // frees the Uber scan slot.
        service.uberScanRunning = false;
        service.uberScanWindowId = -1;
        service.uberScanQueued = false;
        // Results from an earlier generation, older than 2500 ms, or arriving while the legal
        // notice blocks reading are dropped.
        if (!service.stopped && this.generation == service.scanGeneration && service.hasAccessibilityCapability()
                && !MainActivity.showBlockingLegalNotice && SystemClock.elapsedRealtime() - this.startedAt < 2500L) {
            // the per-window cache is reset instead of growing past six windows
            if (service.windowResults.size() >= 6 && !service.windowResults.containsKey(this.entry.id)) {
                service.windowResults.clear();
                service.windowResultTimes.clear();
                service.windowResultStamps.clear();
                service.windowIsUber.clear();
            }
            service.windowResults.put(this.entry.id, this.result);
            service.windowResultTimes.put(this.entry.id, SystemClock.elapsedRealtime());
            Long stamp = this.stamp;
            service.windowResultStamps.put(this.entry.id, stamp);
            service.windowIsUber.put(this.entry.id, this.entry.kind == 2);
            // lastChangeAt moves only when the result changed and its stamp differs from the
            // window's previous stamp, so content stamped again does not count as a change.
            if (this.result.changed && (this.previousStamp == null || this.previousStamp.longValue() != this.stamp)) {
                service.lastChangeAt = SystemClock.elapsedRealtime();
            }
            if (this.entry.kind == 2) {
                service.applyScanResult(this.result, Platform.UBER);
            }
            // An empty result rescans after 150 ms, otherwise at once.
            service.scheduleScan(this.result.items.isEmpty() ? 150 : 0);
        }
        service.beginScheduledRescan();
    }
}
