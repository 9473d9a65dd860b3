package app.overlay;

import android.webkit.WebView;

import br.com.zalnevel.driver.MainActivity;

/**
 * Called once the page reported ready has been drawn: the loading overlay is taken away.
 */
public final class VisualStateListener extends WebView.VisualStateCallback {
    public final MainActivity activity;

    public VisualStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onComplete(long requestId) {
        if (!this.activity.destroyed) {
            this.activity.panelRequested = false;
            this.activity.removeOverlay();
        }
    }
}
