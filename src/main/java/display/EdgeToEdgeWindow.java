package display;

import android.view.Window;

/**
 * Window setup of the dashboard from API 30: drawn edge to edge, with the system-bar insets
 * applied as padding by InsetsListener.
 */
public final class EdgeToEdgeWindow {
    private EdgeToEdgeWindow() {
    }

    public static void configureWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
