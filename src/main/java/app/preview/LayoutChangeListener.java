/*
 * Redraws a PreviewView's preview when its layout changes size, then checks that it runs on the
 * main thread and reads the view port.
 */
package app.preview;

import app.core.ThreadChecks;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

   public final PreviewView previewView;

   public LayoutChangeListener(PreviewView previewView) {
      this.previewView = previewView;
   }

   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      PreviewView previewView = this.previewView;

      previewView.getClass();
      // Only widths and heights are compared, so a pure move, e.g. left 0→10 with right 100→110,
      // triggers nothing.
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
         previewView.redrawPreview();
         ThreadChecks.checkMainThread();
         previewView.getViewPort();
      }
   }
}
