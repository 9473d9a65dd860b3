package app.overlay;

import br.com.zalnevel.driver.DashcamService;

/**
 * The dashcam's posted and threaded jobs, picked by kind. Kind 0 rotates the segment when the
 * recorder reaches its maximum duration, 1 handles a recorder error, 3 and 6 run the retention
 * cleanup on a worker thread, 4 restarts with new settings, 5 starts and 7 retries after a failure.
 */
public final class DashcamRunnable implements Runnable {
    public final DashcamService service;
    public final int kind;

    public DashcamRunnable(DashcamService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DashcamService service = this.service;
        switch (this.kind) {
            case 0:
                // The finished segment is kept and the next one starts; an event from a recorder that
                // is no longer recording is ignored.
                if (DashcamService.running) {
                    service.releaseRecording(true);
                    service.startDashcam();
                }
                return;
            case 1:
                // stopWithStatus discards the partial file and schedules another attempt.
                service.stopWithStatus("Erro na gravação da dashcam. Tentando novamente…");
                return;
            case 3:
            case 6:
                DashcamStorage.deleteExpired(service);
                return;
            case 4:
                // The running segment is kept; the new one uses the settings just saved.
                service.releaseRecording(true);
                service.startDashcam();
                return;
            case 5:
            case 7:
                // A start while an attempt is in flight (recorder prepared, camera not yet bound)
                // would overwrite and leak it, so only an idle service starts.
                if (service.getRecorder() == null) {
                    service.startDashcam();
                }
                return;
            default:
                return;
        }
    }
}
