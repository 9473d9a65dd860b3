package app.overlay;

import br.com.zalnevel.driver.MainActivity;

import org.json.JSONObject;

/**
 * Kind 1 pushes the dashboard state to the page as a "dashboardState" event, unless it equals the
 * last one pushed (pendingMessage, which refreshSnapshot clears to force a push). Kind 0 runs every
 * minute while the dashboard is in front: it forces a push and lets zone sync catch up.
 */
public final class RefreshTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public RefreshTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.destroyed) {
            return;
        }
        if (this.kind == 0) {
            if (!activity.ready) {
                return;
            }
            MainActivity.refreshSnapshot(activity);
            BetaHelper.syncZones(activity, false);
            activity.mainHandler.removeCallbacks(this);
            activity.mainHandler.postDelayed(this, 60000L);
            return;
        }
        if (activity.webView == null) {
            return;
        }
        JSONObject state = OfferUtils.buildStatusJson(activity);
        String text = state.toString();
        if (text.equals(activity.pendingMessage)) {
            return;
        }
        activity.pendingMessage = text;
        activity.sendEvent("dashboardState", state);
    }
}
