/*
 * Answers whether a scan begun at startedAt may continue: the service is not stopped, no newer
 * scan generation has started, and fewer than 600 ms have passed on the monotonic clock.
 */
package app.overlay;

import android.os.SystemClock;

import br.com.zalnevel.driver.TripService;

import java.util.function.BooleanSupplier;

public final class ActiveCheck implements BooleanSupplier {
    public final TripService service;
    public final int generation;
    public final long startedAt;

    public ActiveCheck(TripService service, int generation, long startedAt) {
        super();
        this.service = service;
        this.generation = generation;
        this.startedAt = startedAt;
    }

    @Override
    public boolean getAsBoolean() {
        return !this.service.stopped && this.generation == this.service.scanGeneration
                && SystemClock.elapsedRealtime() - this.startedAt < 600L;
    }
}
