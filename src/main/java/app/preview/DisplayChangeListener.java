/*
 * Redraws a PreviewView's preview whenever the display it is currently attached to changes;
 * displays being added or removed are ignored.
 */
package app.preview;

import android.hardware.display.DisplayManager;
import android.view.Display;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {

    public final PreviewView previewView;

    @Override
    public final void onDisplayChanged(int displayId) {
        PreviewView previewView = this.previewView;
        Display display = previewView.getDisplay();
        // A view not attached to a window has no display, so no display change can concern it.
        if (display != null) {
            if (display.getDisplayId() == displayId) {
                previewView.redrawPreview();
            }
        }
    }

    public DisplayChangeListener(PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
