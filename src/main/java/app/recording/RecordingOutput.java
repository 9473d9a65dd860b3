package app.recording;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Where one dashcam segment is written. From API 29 on it is a MediaStore row (uri) opened as a
 * descriptor; before that a plain file. path holds the display name, which is what the service
 * publishes as the current recording.
 */
public final class RecordingOutput {
    public final String path;
    public final Uri uri;
    public final ParcelFileDescriptor descriptor;
    public final File file;

    public RecordingOutput(String path, Uri uri, ParcelFileDescriptor descriptor, File file) {
        this.path = path;
        this.uri = uri;
        this.descriptor = descriptor;
        this.file = file;
    }
}
