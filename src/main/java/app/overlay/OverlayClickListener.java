/*
 * Handles the overlay's buttons, with action choosing the behavior. Action 0 dismisses the popup;
 * action 1 saves the dragged position as the custom popup position, leaves drag mode and
 * dismisses; any other value shows the next offer. Both dismissing actions first remove every
 * pending handler callback and message, including a scheduled hide, so no earlier queued task runs
 * after dismissal.
 */
package app.overlay;

import android.view.View;

public final class OverlayClickListener implements View.OnClickListener {
    public final int action;
    public final TripOverlay popup;

    public OverlayClickListener(TripOverlay overlay, int action) {
        this.action = action;
        this.popup = overlay;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // dismiss
                TripOverlay overlay = popup;
                overlay.handler.removeCallbacksAndMessages(null);
                overlay.dismiss(true);
                break;
            case 1:
                // save the custom popup position, leave drag mode and dismiss
                TripOverlay overlay2 = popup;
                // Without layout params nothing is saved, but drag mode still ends and the popup
                // is still dismissed.
                if (overlay2.layoutParams != null) {
                    // The position is saved through BetaHelper.positionToPercent with the same 11dp
                    // margin that the drag uses as its clamp.
                    OfferUtils.prefs(overlay2.service).edit()
                        .putString("popupPosition", "custom")
                        .putInt("popupX", BetaHelper.positionToPercent(
                            overlay2.screenWidth, overlay2.layoutParams.width,
                            overlay2.dpToPx(11), overlay2.layoutParams.x))
                        .putInt("popupY", BetaHelper.positionToPercent(
                            overlay2.screenHeight, overlay2.layoutParams.height,
                            overlay2.dpToPx(11), overlay2.layoutParams.y))
                        .apply();
                }
                overlay2.dragMode = false;
                overlay2.handler.removeCallbacksAndMessages(null);
                overlay2.dismiss(true);
                break;
            default:
                // next offer
                TripOverlay overlay3 = popup;
                // Wraps to the first offer after the last: with three offers, index 2 becomes 0.
                // The popup is then redrawn and a hide is scheduled again.
                overlay3.offerIndex = (overlay3.offerIndex + 1) % overlay3.offers.size();
                overlay3.show(true);
                overlay3.scheduleHide();
                break;
        }
    }
}
