package app.overlay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.zalnevel.driver.MainActivity;

/**
 * Keeps the WebView on the bundled dashboard: asset pages load in place, web, map, mail and phone
 * links open outside, anything else is dropped. Tracks page load for the refresh logic and shows
 * the retry panel when the page itself fails to load.
 */
public final class DashboardWebClient extends WebViewClient {
    public final MainActivity activity;

    public DashboardWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (url.toString().startsWith("file:///android_asset/")) {
            return false;
        }
        String scheme = url.getScheme() == null ? "" : url.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme) || "geo".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The panel stays requested until the page has been drawn (VisualStateListener).
        this.activity.pageLoaded = false;
        this.activity.panelRequested = true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (!this.activity.destroyed) {
            this.activity.pageLoaded = true;
            MainActivity.refreshSnapshot(this.activity);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && !this.activity.destroyed) {
            this.activity.panelRequested = true;
            this.activity.showOverlay();
            this.activity.overlayHideTask.run();
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The WebView is unusable now; a new activity builds a new one.
        if (!this.activity.destroyed) {
            this.activity.recreate();
        }
        return true;
    }
}
