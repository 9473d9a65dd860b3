package app.overlay;

import android.content.DialogInterface;

import br.com.zalnevel.driver.MainActivity;
import br.com.zalnevel.driver.TripService;

/**
 * Buttons of the dashboard dialogs. Code 1: "Apagar" of the clear-history dialog. Code 2: "Concordo"
 * of the consent dialog: consent is stored and reading switched on. Code 3: the consent dialog
 * closed, so the notice no longer blocks reading.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int code;

    public ActionClickListener(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        if (this.code == 1) {
            OfferHistoryDb.dbUtils.getInstance(activity).clearAll();
        } else if (this.code == 2) {
            OfferUtils.prefs(activity).edit().putBoolean("consent", true).putBoolean("enabled", true).apply();
            TripService service = TripService.instance;
            if (service == null) {
                ConsentToggleTask.openAccessibilitySettings(activity);
            } else {
                service.refreshState();
            }
        }
        MainActivity.refreshSnapshot(activity);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity.showBlockingLegalNotice = false;
    }
}
