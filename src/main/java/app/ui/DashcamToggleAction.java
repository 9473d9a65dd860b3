package app.ui;

import android.content.Intent;
import android.os.Build;

import app.overlay.BetaHelper;
import app.overlay.OfferUtils;

import br.com.zalnevel.driver.DashcamService;
import br.com.zalnevel.driver.MainActivity;

import java.util.ArrayList;

/**
 * Switches the dashcam from the page. On: starts at once when camera and microphone are granted,
 * otherwise asks for them (request 7103, answered in onRequestPermissionsResult). Off: clears the
 * setting and stops the service.
 */
public final class DashcamToggleAction implements Runnable {
    public final boolean enabled;
    public final MainActivity activity;

    public DashcamToggleAction(boolean enabled, MainActivity activity) {
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (this.enabled) {
            if (OfferUtils.hasCapturePermissions(activity)) {
                activity.startDashcam();
            } else {
                activity.pendingDashcamStart = true;
                ArrayList<String> permissions = new ArrayList<>();
                permissions.add("android.permission.CAMERA");
                permissions.add("android.permission.RECORD_AUDIO");
                if (Build.VERSION.SDK_INT <= 28) {
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }
                activity.requestPermissions(permissions.toArray(new String[0]), 7103);
            }
        } else {
            BetaHelper.setDashcamEnabled(activity, false);
            try {
                activity.startService(new Intent(activity, DashcamService.class).setAction("br.com.zalnevel.driver.DASHCAM_STOP"));
            } catch (Exception e) {
            }
            activity.sendDashcamResult("Dashcam desativada.", true);
        }
        MainActivity.refreshSnapshot(activity);
    }
}
