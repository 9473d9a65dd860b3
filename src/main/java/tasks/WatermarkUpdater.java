package tasks;

import app.overlay.DisplayPresentation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Kind 12 stamps the dashcam video: it writes the app name with the current date and time into
 * the presentation's watermark and runs again every second until the presentation is dismissed.
 */
public final class WatermarkUpdater implements Runnable {
    public final int kind;
    public final DisplayPresentation presentation;

    public WatermarkUpdater(int kind, DisplayPresentation presentation) {
        this.kind = kind;
        this.presentation = presentation;
    }

    @Override
    public final void run() {
        if (this.kind == 12) {
            DisplayPresentation presentation = this.presentation;
            if (presentation.watermark != null) {
                String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
                presentation.watermark.setText("Evo Driver · " + now);
            }
            presentation.handler.postDelayed(this, 1000L);
        }
    }
}
