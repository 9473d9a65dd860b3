package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import br.com.zalnevel.driver.DashcamService;

/** Enters the foreground with the types the dashcam uses (API 30+: camera and microphone). */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(DashcamService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
