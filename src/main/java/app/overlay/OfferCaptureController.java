package app.overlay;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.view.Display;

import app.ocr.Text;
import app.ocr.TextBlock;
import app.ocr.TextLine;
import app.ocr.TextRecognizer;
import app.preview.PlaceSearchClient;

import br.com.zalnevel.driver.TripService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The visual reading: one temporary window image at a time is read by the on-device text
 * recogniser, and the text goes to CaptureTask kind 2 on the main thread. Nothing is saved.
 * busy is true while a frame is in flight; stopped is set when the capture loop ends; status is
 * the last result shown in the dashboard.
 */
public final class OfferCaptureController implements AccessibilityService.TakeScreenshotCallback {
    public final TripService service;
    public final TextRecognizer recognizer = new TextRecognizer();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean busy;
    public volatile boolean stopped;
    public String status = "";
    public ScanParams pending;

    public OfferCaptureController(TripService service) {
        this.service = service;
    }

    /** Takes the window image for params: the captured window only from API 34, the screen before. */
    public final void capture(ScanParams params) {
        this.busy = true;
        this.pending = params;
        try {
            if (Build.VERSION.SDK_INT >= 34 && params.captureId >= 0) {
                this.service.takeScreenshotOfWindow(params.captureId, this.executor, this);
            } else {
                this.service.takeScreenshot(Display.DEFAULT_DISPLAY, this.executor, this);
            }
        } catch (RuntimeException e) {
            this.onFailure(-1);
        }
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult screenshot) {
        ScanParams params = this.pending;
        String text = "";
        int confidence = -1;
        String error = "";
        HardwareBuffer buffer = screenshot.getHardwareBuffer();
        try {
            Bitmap bitmap = Bitmap.wrapHardwareBuffer(buffer, screenshot.getColorSpace());
            if (bitmap == null) {
                error = "Imagem da janela indisponível";
            } else {
                Text result = this.recognizer.process(bitmap);
                ArrayList<TextLine> all = new ArrayList<>();
                for (TextBlock block : result.getTextBlocks()) {
                    all.addAll(block.getLines());
                }
                // Reading order: top edge first, then left edge (the line selectors of PlaceSearchClient).
                PlaceSearchClient top = new PlaceSearchClient(3);
                PlaceSearchClient left = new PlaceSearchClient(0);
                all.sort(Comparator.comparing(line -> (Integer) top.getLineEdge(line)).thenComparing(line -> (Integer) left.getLineEdge(line)));
                StringBuilder joined = new StringBuilder();
                float sum = 0.0f;
                int lines = 0;
                for (TextLine line : all) {
                    joined.append(line.getText()).append('\n');
                    if (line.getConfidence() >= 0.0f) {
                        sum += line.getConfidence();
                        lines++;
                    }
                }
                text = joined.toString().trim();
                // unknown when the recogniser gives no per-line confidence
                confidence = lines == 0 ? -1 : Math.round(sum * 100.0f / lines);
                bitmap.recycle();
            }
        } catch (RuntimeException e) {
            error = "Falha na leitura visual";
        } finally {
            buffer.close();
        }
        this.service.handler.post(new CaptureTask(this, error, text, confidence, params));
    }

    @Override
    public void onFailure(int errorCode) {
        this.service.handler.post(new CaptureTask(this, "Captura da janela indisponível (código " + errorCode + ")", "", -1, this.pending));
    }
}
