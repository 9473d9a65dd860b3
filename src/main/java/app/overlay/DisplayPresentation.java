/*
 * A Presentation that fills a given display with a camera preview, a faint single-line text
 * watermark at the bottom left and a logo at the bottom right, all sized from
 * DashcamService.actualWidth. onCreate builds the view tree and starts the WatermarkUpdater on the
 * main-thread handler; dismiss removes every pending callback on that handler before closing.
 */
package app.overlay;

import android.app.Presentation;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.preview.ImplementationMode;
import app.preview.PreviewScaleType;
import app.preview.PreviewView;

import br.com.zalnevel.driver.DashcamService;
import br.com.zalnevel.driver.R;

import tasks.WatermarkUpdater;

public final class DisplayPresentation extends Presentation {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WatermarkUpdater updater = new WatermarkUpdater(12, this);
    /**
     * Both views are created in onCreate and stay null until then.
     */
    public PreviewView previewView;
    public TextView watermark;

    public DisplayPresentation(DashcamService dashcamService, Display display) {
        super(dashcamService, display);
    }

    @Override
    public final void dismiss() {
        // Removing all callbacks cancels the pending updater and anything else posted on this
        // handler, so none of them runs after dismissal.
        this.handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackgroundColor(Color.BLACK);
        PreviewView preview = new PreviewView(getContext());
        this.previewView = preview;
        preview.setImplementationMode(ImplementationMode.COMPATIBLE);
        this.previewView.setScaleType(PreviewScaleType.FILL_CENTER);
        frameLayout.addView(this.previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sizes scale with the video width, which has a floor of 480; a width of 1920 gives a side
        // margin of 42, a bottom margin of 31, a text size of about 80.6 px and a logo of 768 x
        // 165.
        float width = (float) ((int) Math.max(480.0d, (double) DashcamService.actualWidth));
        int sideMargin = (int) Math.max(8.0d, (double) Math.round(0.022f * width));
        int bottomMargin = (int) Math.max(7.0d, (double) Math.round(0.016f * width));
        this.watermark = new TextView(getContext());
        this.watermark.setTextColor(Color.WHITE);
        this.watermark.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.max(20.0d, (double) (0.042f * width)));
        this.watermark.setAlpha(0.2f);
        this.watermark.setShadowLayer((float) Math.max(1.0d, (double) (0.0015f * width)), 0.0f, 1.0f, Color.BLACK);
        this.watermark.setSingleLine(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        layoutParams.setMargins(sideMargin, 0, 0, bottomMargin);
        frameLayout.addView(this.watermark, layoutParams);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.logo_ev_rounded_white);
        imageView.setAlpha(0.8f);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int logoWidth = (int) Math.max(192.0d, (double) Math.round(0.4f * width));
        int logoHeight = (int) Math.max(20.0d, (double) Math.round(((float) logoWidth) * 0.215f));
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(logoWidth, logoHeight, Gravity.END | Gravity.BOTTOM);
        layoutParams2.setMargins(0, 0, sideMargin, bottomMargin);
        frameLayout.addView(imageView, layoutParams2);
        setContentView(frameLayout);
        // The updater is posted only after setContentView, so the watermark view already exists
        // when it runs.
        this.handler.post(this.updater);
    }
}
