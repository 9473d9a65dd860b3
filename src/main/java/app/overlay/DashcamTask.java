/*
 * Runnable that, when run, calls startRecording on the dashcam service with the stored code.
 */
package app.overlay;

import br.com.zalnevel.driver.DashcamService;

public final class DashcamTask implements Runnable {
    public final int type;
    public final DashcamService service;
    public final int code;

    public DashcamTask(DashcamService service, int code, int type) {
        super();
        this.type = type;
        this.service = service;
        this.code = code;
    }

    @Override
    public void run() {
        // Both branches make the same call, so the value of type does not change what happens.
        switch (this.type) {
            case 0: {
                this.service.startRecording(this.code);
                return;
            }
            default: {
                this.service.startRecording(this.code);
                return;
            }
        }
    }
}
