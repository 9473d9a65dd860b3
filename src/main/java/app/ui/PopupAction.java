package app.ui;

import app.overlay.TripOverlay;

import br.com.zalnevel.driver.TripService;

/**
 * Main-thread follow-up on the reading service after a setting changed. Kind 1: beta access was
 * revoked, so the popup is hidden and the service state and notification are refreshed.
 * Kinds 2 and 3: popup size/position or fields were saved, so a showing popup is drawn again.
 */
public final class PopupAction implements Runnable {
    public final int kind;

    public PopupAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        TripService service = TripService.instance;
        if (service == null) {
            return;
        }
        if (this.kind == 1) {
            service.hideOverlay();
            service.refreshState();
            service.refreshNotification();
            return;
        }
        TripOverlay overlay = service.overlay;
        // Only a popup that has a window is drawn again; show(true) re-reads size, position and
        // fields.
        if (overlay != null && overlay.view != null) {
            overlay.show(true);
        }
    }
}
