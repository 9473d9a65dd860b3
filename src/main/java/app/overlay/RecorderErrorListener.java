/*
 * On any MediaRecorder error, whatever its what and extra codes, posts a DashcamRunnable built
 * with 1 to the service's handler, so the response runs through that handler, not in the callback.
 */
package app.overlay;

import android.media.MediaRecorder;

import br.com.zalnevel.driver.DashcamService;

public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
    public final DashcamService service;

    public RecorderErrorListener(DashcamService service) {
        this.service = service;
    }

    @Override
    public final void onError(MediaRecorder recorder, int what, int extra) {
        final DashcamService innerService = this.service;
        innerService.handler.post(new DashcamRunnable(innerService, 1));
    }
}
