/*
 * Listens for the end of a bubble move animation. It writes the final x and y into the bubble's
 * window layout params and saves both in preferences as values from BetaHelper.positionToPercent.
 * It then clears overlay.animator, but only if that field still points at the animator that ended.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class AssistantPositionSaver extends AnimatorListenerAdapter {
    public final AssistantBubble overlay;
    public final int x;
    public final int y;
    /**
     * Passed to positionToPercent for both axes, along with the screen and bubble dimensions.
     */
    public final int screenSize;

    public AssistantPositionSaver(AssistantBubble overlay, int x, int y, int screenSize) {
        this.overlay = overlay;
        this.x = x;
        this.y = y;
        this.screenSize = screenSize;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        Intrinsics.checkNotNullParameter(animator, "animation");
        AssistantBubble overlay = this.overlay;
        WindowManager.LayoutParams bubbleParams = overlay.bubbleParams;
        // With no bubble params nothing is stored, but the animator field is still cleared below.
        if (bubbleParams != null) {
            bubbleParams.x = this.x;
            Intrinsics.checkNotNull(bubbleParams);
            bubbleParams.y = this.y;

            SharedPreferences prefs = OfferUtils.prefs(overlay.service);
            SharedPreferences.Editor editor = prefs.edit();
            // The position is stored as the value positionToPercent derives from the screen size, the
            // bubble size, screenSize and the offset. It is not stored as raw pixels.
            editor.putInt("assistantX", BetaHelper.positionToPercent(overlay.screenWidth, overlay.bubbleParams.width, this.screenSize, overlay.bubbleParams.x));
            editor.putInt("assistantY", BetaHelper.positionToPercent(overlay.screenHeight, overlay.bubbleParams.height, this.screenSize, overlay.bubbleParams.y));
            editor.apply();
        }
        // A newer animator assigned while this one ran is left in place.
        if (this.overlay.animator == animator) {
            this.overlay.animator = null;
        }
    }
}
