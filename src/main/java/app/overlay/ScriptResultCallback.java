package app.overlay;

import android.webkit.ValueCallback;

import br.com.zalnevel.driver.MainActivity;

/**
 * Receives the page's answer to Back. "true" means the page handled it (closed a sheet, went back
 * a tab); anything else closes the dashboard.
 */
public final class ScriptResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (!"true".equals(value) && !this.activity.destroyed) {
            this.activity.finish();
        }
    }
}
