/*
 * Reacts to MediaRecorder info only when the maximum duration is reached, posting a
 * DashcamRunnable built with 0 to the service's handler, where the error listener uses 1.
 */
package app.overlay;

import android.media.MediaRecorder;

import br.com.zalnevel.driver.DashcamService;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    public final DashcamService service;

    public RecorderInfoListener(DashcamService service) {
        this.service = service;
    }

    @Override
    public final void onInfo(MediaRecorder recorder, int what, int extra) {
        // Every other info code is ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            final DashcamService innerService = this.service;
            innerService.handler.post(new DashcamRunnable(innerService, 0));
        }
    }
}
