package app.overlay

import android.animation.ValueAnimator
import android.view.WindowManager

// Moves the bubble window during an animation; holds the animation's start/end coordinates.
class PositionUpdater(
    val overlay: AssistantBubble,
    val startX: Int,
    val endX: Int,
    val startY: Int,
    val endY: Int
) : ValueAnimator.AnimatorUpdateListener {
    
    /**
     * Runs on every animation frame to move the bubble window between the start and end
     * coordinates.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Overlay removed mid-animation: nothing to move.
        if (overlay.bubbleView == null || overlay.bubbleParams == null) return
        val fraction = animation.animatedValue as Float
        // Linear interpolation: start 0, end 200 at fraction 0.25 gives 50.
        overlay.bubbleParams!!.x = Math.round((endX - startX) * fraction + startX)
        overlay.bubbleParams!!.y = Math.round((endY - startY) * fraction + startY)
        try {
            overlay.windowManager.updateViewLayout(overlay.bubbleView, overlay.bubbleParams)
        } catch (_: Exception) {}
    }
}
