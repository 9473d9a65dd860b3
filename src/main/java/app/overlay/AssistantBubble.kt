/*
 * Draws a draggable floating assistant bubble and an info panel as overlay windows on top of other
 * apps, owned by the given TripService. showBubble measures the usable screen, restores the saved
 * position, snaps the bubble to a side edge and adds it to the WindowManager. hideBubble and
 * hidePanel take down those views. The bubbleView and panelView fields hold the live views: a null
 * field means that window is not shown, and each method checks it to stay idempotent. The helper
 * builders create the panel's text rows and rounded cards in dp-scaled sizes.
 */
package app.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.tasks.PostedTask
import br.com.zalnevel.driver.R
import br.com.zalnevel.driver.TripService
import java.text.Normalizer
import java.util.Locale

class AssistantBubble(@JvmField val service: TripService) {
    @JvmField val windowManager: WindowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @JvmField var bubbleParams: WindowManager.LayoutParams? = null
    /**
     * Stays 0 until updateScreenSize runs, so showBubble calls it before positioning anything.
     */
    @JvmField var screenWidth = 0
    @JvmField var screenHeight = 0
    @JvmField var bubbleView: ImageView? = null
    @JvmField var panelView: ScrollView? = null
    @JvmField var animator: ValueAnimator? = null
    /**
     * Rounds dp times display density, e.g. 64dp at density 2.75 gives round(176.0) = 176 px.
     */
    fun dpToPx(f: Float): Int {
        return Math.round(f * service.resources.displayMetrics.density)
    }
    /**
     * The text size is in sp and the colour is ARGB.
     */
    fun makeTextView(text: String, sizeSp: Float, color: Int, bold: Boolean): TextView {
        val textView = TextView(service)
        textView.text = text
        textView.textSize = sizeSp
        textView.setTextColor(color)
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        return textView
    }
    /**
     * Width 0 with weight 1 makes every card added to the same row take an equal share of its
     * width, and the 6dp right margin spaces them apart. Each card shows a small plain label over
     * a larger bold value drawn in colour i.
     */
    fun addCard(linearLayout: LinearLayout, str: String, str2: String, i: Int) {
        val linearLayout2 = LinearLayout(service)
        linearLayout2.orientation = LinearLayout.VERTICAL
        val dVar = dpToPx(10.0f)
        linearLayout2.setPadding(dVar, dVar, dVar, dVar)
        linearLayout2.background = makeRoundedBackground(-15262169, 13)
        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        layoutParams.setMargins(0, 0, dpToPx(6.0f), 0)
        linearLayout.addView(linearLayout2, layoutParams)
        linearLayout2.addView(makeTextView(str, 9.0f, -6905166, false))
        val makeTextView = makeTextView(str2, 17.0f, i, true)
        makeTextView.setPadding(0, dpToPx(3.0f), 0, 0)
        linearLayout2.addView(makeTextView)
    }
    fun addInfoRow(linearLayout: LinearLayout, str: String, str2: String) {
        linearLayout.addView(makeTextView(str, 9.0f, -11209378, true))
        // Trims the value and folds runs of whitespace into single spaces, so "  R$  12,30 " is
        // shown as "R$ 12,30".
        var value = str2.trim { it <= ' ' }.replace("\\s+".toRegex(), " ")
        // Matching runs on a lowercase copy with accents removed through NFD decomposition, so
        // "Avaliação" becomes "avaliacao" and hits the keyword list. The text shown keeps its
        // original case and accents.
        val normalize = Normalizer.normalize(value, Normalizer.Form.NFD)
        val lowerCase = normalize.replace("\\p{M}+".toRegex(), "").lowercase()
        // Ride counts, profile/rating tags and multipliers are not shown as the value
        val isDynamicPriceText = lowerCase.matches(".*\\b\\d{1,6}\\s*(corridas?|viagens?)\\b.*".toRegex()) || lowerCase.matches(".*\\b(perfil essencial|perfil premium|cartao verif|cpf e cartao|nota do passageiro|avaliacao|nao afeta a ta|dinamica|dinamico|multiplicador)\\b.*".toRegex())
        // Also blanks a rating followed by a count, such as "4,95 • 120", and a bare multiplier or
        // multiplier range, such as "1,5x" or "1.2x - 1.8x".
        if (isDynamicPriceText || lowerCase.matches("^[1-5](?:[.,]\\d{1,2})?\\s*[•·|-]\\s*\\d{1,6}.*".toRegex()) || lowerCase.matches("^\\s*[,.:;]?\\s*\\d+(?:[.,]\\d+)?\\s*x\\s*(?:[-–—]\\s*\\d+(?:[.,]\\d+)?\\s*x)?\\s*$".toRegex())) {
            value = ""
        }
        // Empty input and blanked values both fall through to the same fallback text.
        if (value.isEmpty()) {
            value = "Não informado pelo app"
        }
        val makeTextView = makeTextView(value, 13.0f, -788742, true)
        makeTextView.setPadding(0, dpToPx(3.0f), 0, 0)
        linearLayout.addView(makeTextView)
    }
    /**
     * i2 is the corner radius in dp. Every background also gets a 1dp outline.
     */
    fun makeRoundedBackground(i: Int, i2: Int): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(i)
        gradientDrawable.cornerRadius = dpToPx(i2.toFloat()).toFloat()
        gradientDrawable.setStroke(dpToPx(1.0f), -13945535)
        return gradientDrawable
    }
    /**
     * The field is cleared even if cancel throws, so a later call never retries a dead animator.
     */
    fun cancelAnimator() {
        val valueAnimator = animator
        if (valueAnimator != null) {
            try {
                valueAnimator.cancel()
            } catch (unused: Exception) {
            }
            animator = null
        }
    }
    fun updateScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val currentWindowMetrics = windowManager.getCurrentWindowMetrics()
            // On API 30+ the size excludes system bars and display cutouts, whether they are
            // currently visible or not.
            val bounds = currentWindowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            this.screenWidth = currentWindowMetrics.getBounds().width() - bounds.left - bounds.right
            this.screenHeight = currentWindowMetrics.getBounds().height() - bounds.top - bounds.bottom
            return
        }
        val point = Point()
        windowManager.getDefaultDisplay().getSize(point)
        this.screenWidth = point.x
        // Older APIs use the raw display size and subtract 48dp from the height, with a floor of
        // 180dp. For example, at density 2 a height of 1600 gives max(360, 1504) = 1504.
        this.screenHeight = Math.max(dpToPx(180.0f), point.y - dpToPx(48.0f))
    }
    fun hidePanel() {
        val scrollView = panelView
        // Clearing the field before any other work makes a second call return at once.
        panelView = null
        if (scrollView == null) {
            return
        }
        try {
            scrollView.animate().cancel()
        } catch (unused: Exception) {
        }
        BetaHelper.extendQuietPeriod()
        try {
            scrollView.alpha = 0.0f
            // The panel is made invisible right away, and the queued task runs on the view's
            // message queue after this call returns.
            scrollView.visibility = View.INVISIBLE
        } catch (unused3: Exception) {
        }
        scrollView.post(PostedTask(18, this, scrollView))
    }
    fun hideBubble(z: Boolean) {
        // The panel and the animator are always torn down, even when no bubble is showing.
        hidePanel()
        cancelAnimator()
        val imageView = bubbleView
        bubbleView = null
        if (imageView == null) {
            return
        }
        try {
            imageView.animate().cancel()
        } catch (unused: Exception) {
        }
        // With z false the view is removed at once. removeView throws if the view is no longer
        // attached, and that is swallowed here.
        if (!z) {
            try {
                windowManager.removeView(imageView)
                return
            } catch (unused2: Exception) {
                return
            }
        }
        BetaHelper.extendQuietPeriod()
        try {
            imageView.alpha = 0.0f
            imageView.visibility = View.INVISIBLE
        } catch (unused4: Exception) {
        }
        imageView.post(PostedTask(17, this, imageView))
    }
    /**
     * Does nothing while a bubble already exists. The bubble is a 64dp square kept 12dp from the
     * edges.
     */
    fun showBubble() {
        if (bubbleView != null) {
            return
        }
        updateScreenSize()
        val i = dpToPx(64.0f)
        val dpToPx = dpToPx(12.0f)
        val imageView = ImageView(service)
        imageView.setImageResource(R.drawable.assistant_barber)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.elevation = dpToPx(16.0f).toFloat()
        imageView.contentDescription = "Assistente Evo Driver. Toque para ver a última corrida."
        imageView.setOnClickListener(AssistantClickListener(0, this))
        val layoutParams = WindowManager.LayoutParams(i, i, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT)
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        bubbleParams = layoutParams
        val x = OfferUtils.prefs(service).getInt("assistantX", 96)
        val y = OfferUtils.prefs(service).getInt("assistantY", 62)
        val pointsToScore = BetaHelper.percentToPosition(this.screenWidth, i, dpToPx, x)
        // Snap the bubble to the nearer horizontal edge
        layoutParams.x = if (pointsToScore + (i / 2) < this.screenWidth / 2) dpToPx else Math.max(dpToPx, this.screenWidth - i - dpToPx)
        layoutParams.y = BetaHelper.percentToPosition(this.screenHeight, i, dpToPx, y)
        imageView.setOnTouchListener(DragTouchListener(this, dpToPx))
        try {
            windowManager.addView(imageView, layoutParams)
            // bubbleView is assigned only after addView succeeds. If adding fails it stays null,
            // so a later showBubble call tries again.
            bubbleView = imageView
            imageView.setAlpha(0.0f)
            imageView.animate().alpha(1.0f).setDuration(140).start()
        } catch (unused: RuntimeException) {
            bubbleView = null
        }
    }
    companion object {
        /**
         * The pt-BR locale uses a comma as the decimal separator, so 12.5 becomes "12,50".
         */
        @JvmStatic
        fun formatMoney(d: Double): String {
            return String.format(Locale("pt", "BR"), "%.2f", d)
        }
    }
}
