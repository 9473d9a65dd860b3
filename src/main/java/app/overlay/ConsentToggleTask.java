package app.overlay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

/**
 * Kind 0 opens the accessibility settings. Kind 1 switches offer reading: on goes through the
 * consent dialog the first time, and opens the accessibility settings while the reading service is
 * not connected.
 */
public final class ConsentToggleTask implements Runnable {
    public final MainActivity activity;
    public final JsBridge bridge;
    public final int kind;

    public ConsentToggleTask(MainActivity activity, JsBridge bridge, int kind) {
        this.activity = activity;
        this.bridge = bridge;
        this.kind = kind;
    }

    public static void openAccessibilitySettings(MainActivity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } catch (Exception e) {
        }
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (this.kind == 0) {
            openAccessibilitySettings(activity);
            return;
        }
        SharedPreferences prefs = OfferUtils.prefs(activity);
        if (prefs.getBoolean("enabled", false)) {
            prefs.edit().putBoolean("enabled", false).apply();
        } else if (!prefs.getBoolean("consent", false)) {
            this.bridge.requestBetaAuth();
            return;
        } else {
            prefs.edit().putBoolean("enabled", true).apply();
            if (TripService.instance == null) {
                openAccessibilitySettings(activity);
            }
        }
        TripService service = TripService.instance;
        if (service != null) {
            service.refreshState();
        }
        MainActivity.refreshSnapshot(activity);
    }
}
