/*
 * Turns touches on the floating assistant bubble into a drag, a snap to the nearest side, or a
 * click. A press records the finger's raw screen position and the bubble's window position, and
 * enlarges the view. Moves beyond a small threshold become a drag, which repositions the window
 * within the screen margins. A release either animates the bubble to the left or right edge
 * through a ValueAnimator or, if no drag happened, performs a click. The press, move and release
 * handlers share this listener's fields, so each gesture relies on ACTION_DOWN arriving first.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

public final class DragTouchListener implements View.OnTouchListener {
    public final int edgeMargin;
    /**
     * Set only once the finger has moved past the threshold and cleared again on the next press;
     * on release it chooses between snapping and clicking.
     */
    public boolean isDragging;
    public final AssistantBubble overlay;
    /**
     * Raw screen coordinates are used because the bubble moves under the finger, so view-relative
     * coordinates would shift during the drag.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Window layout position at press time; each move adds the finger's total offset to it instead
     * of accumulating small steps.
     */
    public int viewStartX;
    public int viewStartY;

    public DragTouchListener(AssistantBubble overlay, int edgeMargin) {
        this.overlay = overlay;
        this.edgeMargin = edgeMargin;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View v, MotionEvent e) {
        AssistantBubble overlay = this.overlay;
        // Without an attached bubble the event is not consumed.
        if (overlay.bubbleParams == null || overlay.bubbleView == null) {
            return false;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Press: remember where the drag started and enlarge the bubble slightly
            this.overlay.cancelAnimator();
            this.downRawX = e.getRawX();
            this.downRawY = e.getRawY();
            WindowManager.LayoutParams layoutParams = this.overlay.bubbleParams;
            this.viewStartX = layoutParams.x;
            WindowManager.LayoutParams layoutParams2 = this.overlay.bubbleParams;
            this.viewStartY = layoutParams2.y;
            this.isDragging = false;
            v.animate().cancel();
            v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(90L).start();
            // Returning true for ACTION_DOWN is what makes Android deliver the following MOVE and
            // UP events to this listener.
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = e.getRawX() - this.downRawX;
            float dy = e.getRawY() - this.downRawY;
            // For example, dx = 3 and dy = 4 give a distance of 5 px, which does not exceed a 6 dp
            // threshold of 18 px at 3x density, so the bubble stays put.
            if (Math.hypot(dx, dy) > this.overlay.dpToPx(6.0f)) {
                this.isDragging = true;
            }
            if (this.isDragging) {
                WindowManager.LayoutParams widthParams = this.overlay.bubbleParams;
                int viewW = widthParams.width;
                WindowManager.LayoutParams yParams = this.overlay.bubbleParams;
                // The bubble's width serves as its extent on both axes. For example, start y 300
                // plus a 50 px finger move gives 350, clamped between the margin and screenHeight
                // minus width minus margin.
                int raw = this.viewStartY + Math.round(e.getRawY() - this.downRawY);
                yParams.y = BetaHelper.clamp(raw, this.edgeMargin, (this.overlay.screenHeight - viewW) - this.edgeMargin);
                WindowManager.LayoutParams xParams = this.overlay.bubbleParams;
                int raw2 = this.viewStartX + Math.round(e.getRawX() - this.downRawX);
                xParams.x = BetaHelper.clamp(raw2, this.edgeMargin, (this.overlay.screenWidth - viewW) - this.edgeMargin);
                // A failed layout update is swallowed, so that frame simply keeps the old
                // position.
                try {
                    this.overlay.windowManager.updateViewLayout(this.overlay.bubbleView, this.overlay.bubbleParams);
                } catch (Exception exception) {
                }
            }
            return true;
        }
        // Other actions, such as extra pointers, are left unconsumed.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        // Release or cancel: restore the size and snap the bubble to the nearest side
        v.animate().cancel();
        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
        if (this.isDragging) {
            if (overlay.bubbleView != null && overlay.bubbleParams != null) {
                overlay.cancelAnimator();
                WindowManager.LayoutParams widthParams = overlay.bubbleParams;
                int viewW = widthParams.width;
                WindowManager.LayoutParams xParams = overlay.bubbleParams;
                int startX = xParams.x;
                WindowManager.LayoutParams yParams = overlay.bubbleParams;
                int startY = yParams.y;
                int centerX = viewW / 2 + startX;
                int screenW = overlay.screenWidth;
                int targetX;
                // Example: screen 1080, width 120 and x 400 give a center of 460, which is below
                // 540, so the bubble snaps to the left margin. The max() keeps the right target
                // from falling below the margin on a very narrow screen.
                if (centerX < screenW / 2) {
                    targetX = this.edgeMargin;
                } else {
                    targetX = (int) Math.max((double) this.edgeMargin, (double) (screenW - viewW - this.edgeMargin));
                }
                int targetY = BetaHelper.clamp(startY, this.edgeMargin, overlay.screenHeight - viewW - this.edgeMargin);
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                // Kept on the overlay so overlay.cancelAnimator() can reach it on the next press.
                overlay.animator = animator;
                animator.setDuration(220L);
                animator.setInterpolator(new DecelerateInterpolator(1.65f));
                // The updater moves the bubble between the start and target positions; the saver
                // gets the final target and the margin.
                animator.addUpdateListener(new PositionUpdater(overlay, startX, targetX, startY, targetY));
                animator.addListener(new AssistantPositionSaver(overlay, targetX, targetY, this.edgeMargin));
                animator.start();
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            // A click fires only on UP after a gesture that never turned into a drag, never on
            // CANCEL.
            v.performClick();
        }
        return true;
    }
}
