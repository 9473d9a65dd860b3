package ui;

import android.window.OnBackInvokedCallback;

import br.com.zalnevel.driver.MainActivity;

/**
 * API 33 back callback of the dashboard. Kind 1 hands Back to MainActivity.onBackPressed, which
 * lets the page handle it first.
 */
public final class BackDispatchCallback implements OnBackInvokedCallback {
    public final int kind;
    public final MainActivity activity;

    public BackDispatchCallback(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        this.activity.onBackPressed();
    }
}
