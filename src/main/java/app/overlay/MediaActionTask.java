package app.overlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import br.com.zalnevel.driver.MainActivity;

/**
 * Media and link requests of the page, run on the UI thread. 0: delete a recording after the
 * system confirmation (API 30+) or directly. 1: open a map link. 2: load the recordings list in the
 * background. 3: play a recording. 4: open a saved screenshot.
 */
public final class MediaActionTask implements Runnable {
    public final MainActivity activity;
    public final String value;
    public final int kind;

    public MediaActionTask(String value, MainActivity activity, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    public MediaActionTask(MainActivity activity, String value, int kind) {
        this(value, activity, kind);
    }

    /** A MediaStore uri of a dashcam recording, or null. */
    public final Uri recordingUri() {
        Uri uri = this.value != null && this.value.startsWith("content://media/") ? Uri.parse(this.value) : null;
        return uri != null && DashcamStorage.isDashcamMedia(this.activity, uri) ? uri : null;
    }

    public final void view(Uri uri, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (type == null) {
                intent.setData(uri);
            } else {
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            this.activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                Uri uri = this.recordingUri();
                if (uri == null) {
                    activity.sendDeleteResult(false, false, "Não foi possível identificar a gravação.");
                    return;
                }
                // From API 30 the system asks the user; onActivityResult reports the outcome.
                if (Build.VERSION.SDK_INT >= 30 && activity.requestDelete(uri)) {
                    return;
                }
                boolean deleted = DashcamStorage.deleteMediaUri(activity, uri);
                activity.sendDeleteResult(deleted, false, deleted ? "" : "Não foi possível excluir esta gravação.");
                return;
            }
            case 1: {
                Uri uri = this.value == null ? null : Uri.parse(this.value);
                // Only web and geo links leave the app.
                if (uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) || "geo".equals(uri.getScheme()))) {
                    this.view(uri, null);
                }
                return;
            }
            case 2:
                // A new request id supersedes the one being loaded; the loader sees the change.
                activity.pendingPath = this.value == null ? "" : this.value;
                activity.pendingTripId++;
                activity.startBackgroundSync();
                return;
            case 3: {
                Uri uri = this.recordingUri();
                if (uri != null) {
                    this.view(uri, "video/mp4");
                }
                return;
            }
            default:
                if (this.value != null && this.value.startsWith("content://")) {
                    this.view(Uri.parse(this.value), "image/png");
                }
                return;
        }
    }
}
