package app.overlay;

import br.com.zalnevel.driver.TripService;

/**
 * What one visual capture was taken for: the capture loop's sequence, the captured window's id,
 * when the capture started (elapsedRealtime) and the platform whose window it is.
 */
public final class ScanParams {
    public final TripService service;
    public final int sequence;
    public final int captureId;
    public final long startedAt;
    public final Platform platform;

    public ScanParams(TripService service, int sequence, int captureId, long startedAt, Platform platform) {
        this.service = service;
        this.sequence = sequence;
        this.captureId = captureId;
        this.startedAt = startedAt;
        this.platform = platform;
    }
}
