package app.overlay;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.view.Display;

import br.com.zalnevel.driver.TripService;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Kind 1: the automatic screenshot of a recorded offer, taken shortly after CaptureTask stored
 * it, saved to Pictures/Evo Driver and attached to the offers' history rows. It runs only while
 * the session is unchanged and autoScreenshot is on; the outcome goes to pref screenshotStatus.
 */
public final class DelayedTask implements Runnable, AccessibilityService.TakeScreenshotCallback {
    public final TripService service;
    public final int session;
    public final String platformName;
    public final ArrayList<Long> offerIds;
    public final int kind;

    public DelayedTask(TripService service, int session, String platformName, ArrayList<Long> offerIds, int kind) {
        this.service = service;
        this.session = session;
        this.platformName = platformName;
        this.offerIds = offerIds;
        this.kind = kind;
    }

    @Override
    public void run() {
        TripService service = this.service;
        if (service.destroyed || this.session != service.offerSessionId
                || !OfferUtils.prefs(service).getBoolean("autoScreenshot", false)) {
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            this.setStatus("Captura automática requer Android 11 ou superior");
            return;
        }
        Executor executor = service.backgroundExecutor;
        try {
            service.takeScreenshot(Display.DEFAULT_DISPLAY, executor != null ? executor : Runnable::run, this);
        } catch (RuntimeException e) {
            this.onFailure(-1);
        }
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
        HardwareBuffer buffer = screenshot.getHardwareBuffer();
        try {
            Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
            if (hardware == null) {
                this.setStatus("Falha ao salvar o print");
                return;
            }
            Bitmap bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false);
            hardware.recycle();
            String uri = OfferUtils.saveScreenshot(this.service, bitmap);
            bitmap.recycle();
            if (uri.length() == 0) {
                this.setStatus("Falha ao salvar o print");
                return;
            }
            synchronized (OfferUtils.class) {
                OfferHistoryDb.dbUtils.getInstance(this.service).attachScreenshot(uri, this.offerIds);
            }
            this.setStatus("Print salvo da oferta " + this.platformName);
        } catch (Exception e) {
            this.setStatus("Falha ao salvar o print");
        } finally {
            buffer.close();
        }
    }

    @Override
    public void onFailure(int errorCode) {
        this.setStatus("Print indisponível (código " + errorCode + ")");
    }

    public final void setStatus(String status) {
        OfferUtils.prefs(this.service).edit().putString("screenshotStatus", status).apply();
    }
}
