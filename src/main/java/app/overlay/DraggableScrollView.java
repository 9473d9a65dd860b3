/*
 * Lets the user drag the overlay window by its scrolling content while TripOverlay.dragMode is on;
 * otherwise it acts as a plain ScrollView. A press records the finger's raw screen position and
 * the window's layoutParams origin. A move held at least 170 ms and at least 3 dp long becomes a
 * drag: it cancels the children's touch and moves the window through windowManager. The overlay's
 * layoutParams, view, handler and screen size are shared state that this class reads and writes.
 */
package app.overlay;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.ScrollView;

import br.com.zalnevel.driver.TripService;
import kotlin.jvm.internal.Intrinsics;

public final class DraggableScrollView extends ScrollView {
    public final TripOverlay popupController;
    /**
     * Raw screen coordinates of the press; the view moves with the window, so view-relative
     * coordinates would shift during a drag.
     */
    public float downX;
    public float downY;
    /**
     * Window origin at press time; each move sets the window to this origin plus the total finger
     * offset instead of adding per-event deltas.
     */
    public int startX;
    public int startY;
    public long downTime;
    /**
     * True once the hold-and-move threshold is crossed in the current gesture; cleared on the next
     * press and when the gesture ends.
     */
    public boolean dragging;

    public DraggableScrollView(TripOverlay overlay, TripService service) {
        super(service);
        this.popupController = overlay;
        setFillViewport(false);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        TripOverlay overlay = popupController;
        // If any piece of overlay state is missing, touches fall back to normal scrolling and
        // clicks.
        if (!overlay.dragMode || overlay.layoutParams == null || overlay.view == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = overlay.layoutParams.x;
                startY = overlay.layoutParams.y;
                downTime = SystemClock.uptimeMillis();
                dragging = false;
                // Cancels a pending hideTask so the popup is not hidden while the finger is down.
                overlay.handler.removeCallbacks(overlay.hideTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The end of a drag is consumed so the children never see it; their touch was
                // already cancelled when the drag began.
                if (dragging) {
                    dragging = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downX;
                float dy = e.getRawY() - downY;
                // Both conditions must hold, so a quick flick or a long still press keeps
                // scrolling and clicking.
                if (!dragging && SystemClock.uptimeMillis() - downTime >= 170L &&
                    Math.hypot(dx, dy) >= overlay.dpToPx(3)) {
                    dragging = true;
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // A copy of the event marked ACTION_CANCEL aborts any press or scroll in the
                    // children before the window starts moving.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Example: startX 100 and dx 40.6 round to 141, then BetaHelper.clamp bounds
                    // it between the 11 dp margin and screenWidth minus the popup width minus that
                    // margin.
                    overlay.layoutParams.x = BetaHelper.clamp(
                        startX + Math.round(dx), overlay.dpToPx(11),
                        overlay.screenWidth - overlay.layoutParams.width - overlay.dpToPx(11));
                    overlay.layoutParams.y = BetaHelper.clamp(
                        startY + Math.round(dy), overlay.dpToPx(11),
                        overlay.screenHeight - overlay.layoutParams.height - overlay.dpToPx(11));
                    // A failed relayout is ignored and the move still counts as consumed.
                    try {
                        overlay.windowManager.updateViewLayout(overlay.view, overlay.layoutParams);
                    } catch (RuntimeException ignored) {}
                    return true;
                }
                break;
            default:
                return super.dispatchTouchEvent(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
