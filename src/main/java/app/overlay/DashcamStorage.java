/*
 * Manages dashcam videos in the shared Movies folder: it creates one MP4 per recording, lists
 * existing clips from the MediaStore as JSON, deletes clips older than the retention setting, and
 * discards failed recordings. Ownership is decided by isDashcamFile, which needs the EvoDriver_
 * name prefix and, when a path is known, a Dashcam or Protegidos folder. deleteMediaUri deletes
 * only what isDashcamMedia confirms. deleteExpired reads the clip fields that listRecordings
 * builds. On API 29 and above files are MediaStore content URIs; below that createRecording
 * returns a plain File.
 */
package app.overlay;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.recording.RecordingOutput;

import br.com.zalnevel.driver.DashcamService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DashcamStorage {

    /**
     * Passed as RELATIVE_PATH for new recordings on API 29 and above; its folder is one that
     * isDashcamFile accepts.
     */
    public static final String dashcamPath = Environment.DIRECTORY_MOVIES + "/Evo Driver/Dashcam/";

    /**
     * listRecordings marks any clip whose path contains this folder as protected, and
     * deleteExpired skips those clips.
     */
    public static final String protectedPath = Environment.DIRECTORY_MOVIES + "/Evo Driver/Protegidos/";

    /** Um arquivo é da Dashcam quando o nome tem o prefixo dela; um caminho vazio é aceito. */
    public static boolean isDashcamFile(String path, String displayName) {
        if (displayName == null || !displayName.startsWith("EvoDriver_")) return false;
        if (path == null || path.length() == 0) return true;

        // The path may be a relative MediaStore path or a full file path, so a substring test
        // after normalizing separators covers both.
        var normalizedPath = path.replace('\\', '/');
        return normalizedPath.contains("Evo Driver/Dashcam") || normalizedPath.contains("Evo Driver/Protegidos");
    }

    /** Exclui gravações de Dashcam ultrapassando a retenção configurada pelo usuário. Vídeos protegidos nunca expiram. */
    public static final void deleteExpired(Context c) {
        // The stored index is clamped to 0..4, defaulting to 1 when unset, so an out-of-range
        // preference is pulled to the nearest end; a non-positive entry turns expiry off.
        int days = BetaHelper.RETENTION_DAYS[(int) Math.max(0,
                Math.min((double) 4, (double) OfferUtils.prefs(c).getInt("dashcamRetentionIndex", 1)))];
        if (days <= 0) return;
        // The long literal keeps the product in long arithmetic; for example 7 days gives a cutoff
        // 604,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        var arr = listRecordings(c);
        for (int i = 0, len = arr.length(); i < len; i++) {
            var clip = arr.optJSONObject(i);
            // Kept: null entries, protected clips, clips with no time (the Long.MAX_VALUE default
            // is never below the cutoff), recent clips, and the clip named like
            // DashcamService.recordingName.
            if (clip == null || clip.optBoolean("protected", false)
                    || clip.optLong("time", Long.MAX_VALUE) >= cutoff
                    || Objects.equals(clip.optString("name", ""), DashcamService.recordingName)) continue;

            var uri = clip.optString("uri", "");
            // Only MediaStore content URIs are parsed; anything else becomes null, which
            // deleteMediaUri rejects.
            deleteMediaUri(c, uri != null && uri.startsWith("content://media/") ? Uri.parse(uri) : null);
        }
    }

    /** Cria um novo arquivo MP4 para a gravação e devolve seus dados de saída. */
    public static final RecordingOutput createRecording(DashcamService service) {
        try {
            // Locale.US keeps the timestamp digits ASCII, and the EvoDriver_ prefix is what
            // listRecordings and isDashcamFile look for.
            var displayName = "EvoDriver_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
            if (Build.VERSION.SDK_INT >= 29) {
                var values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dashcamPath);
                // The row is inserted as pending, and listRecordings skips pending rows, so an
                // unfinished recording is neither listed nor expired.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                var uri = service.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Não foi possível criar o arquivo na galeria.");

                var pfd = service.getContentResolver().openFileDescriptor(uri, "rw");
                if (pfd == null) {
                    // Without a descriptor the pending row would be left behind, so it is removed
                    // before failing.
                    service.getContentResolver().delete(uri, null, null);
                    throw new IOException("Arquivo de vídeo indisponível.");
                }

                return new RecordingOutput(displayName, uri, pfd, null);
            }

            // Before API 29 the caller gets only a File in the public Movies folder, with no URI
            // or descriptor.
            var directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Evo Driver/Dashcam");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("Não foi possível criar a pasta de gravações.");

            return new RecordingOutput(displayName, null, null, new File(directory, displayName));
        } catch (Throwable thrown) {
            // Any failure, including the IOExceptions above, propagates unchanged without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Exclui o vídeo salvo na galeria, se pertencer à Dashcam. */
    public static final boolean deleteMediaUri(Context c, Uri uri) {
        // Returns true only when the resolver reports at least one deleted row; a resolver error
        // also gives false.
        if (uri == null || !isDashcamMedia(c, uri)) return false;

        try {
            return c.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Fecha o descritor da gravação e remove o arquivo dela. */
    public static final void discardRecording(DashcamService service, RecordingOutput output) {
        // The close has its own try, so a close failure still lets the row or file be deleted.
        if (output == null) return;

        try {
            var descriptor = output.descriptor;
            if (descriptor != null) descriptor.close();
        } catch (Exception ignored) {}

        try {
            // A MediaStore URI takes precedence; the File is used only when there is no URI.
            if (output.uri != null) {
                service.getContentResolver().delete(output.uri, null, null);
            } else {
                var file = output.file;
                if (file != null) file.delete();
            }
        } catch (Exception ignored) {}
    }

    /** Confirma se a URI recebida pertence aos vídeos da Dashcam. */
    public static final boolean isDashcamMedia(Context c, Uri uri) {
        if (uri == null || !"media".equalsIgnoreCase(uri.getAuthority())) return false;

        // Column 0 is the display name and column 1 the folder: RELATIVE_PATH on API 29 and above,
        // the absolute DATA path before that.
        var projection = Build.VERSION.SDK_INT >= 29
                ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}
                : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};

        try (var cursor = c.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return false;

            // For example, RELATIVE_PATH Movies/Evo Driver/Dashcam/ with a name starting
            // EvoDriver_ passes.
            return isDashcamFile(cursor.getString(1), cursor.getString(0));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Lista as gravações da Dashcam na galeria, da mais recente para a mais antiga. */
    public static final JSONArray listRecordings(Context c) {
        var out = new JSONArray();
        var collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        var projection = Build.VERSION.SDK_INT >= 29
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};

        // In SQL LIKE the underscore is a single-character wildcard, so this is only a coarse
        // filter; isDashcamFile enforces the literal prefix.
        var selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
        var args = new String[]{"EvoDriver_%"};
        var order = MediaStore.MediaColumns.DATE_ADDED + " DESC";

        try (var cursor = c.getContentResolver().query(collection, projection, selection, args, order)) {
            if (cursor == null) return out;

            // A missing core column throws and ends in the outer catch; path and pending may be
            // -1, and pending is always -1 below API 29.
            int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID),
                    name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME),
                    added = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED),
                    duration = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION),
                    size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE),
                    path = cursor.getColumnIndex(Build.VERSION.SDK_INT < 29 ? MediaStore.MediaColumns.DATA : MediaStore.MediaColumns.RELATIVE_PATH),
                    pending = Build.VERSION.SDK_INT >= 29 ? cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING) : -1;

            while (cursor.moveToNext()) {
                if (pending >= 0 && cursor.getInt(pending) != 0) continue;

                var fileName = cursor.getString(name);
                // A missing path column gives an empty path, which isDashcamFile accepts on the
                // name alone.
                var relativePath = path >= 0 ? cursor.getString(path) : "";
                if (!isDashcamFile(relativePath, fileName)) continue;

                var uri = ContentUris.withAppendedId(collection, cursor.getLong(id));

                var normalizedPath = relativePath == null ? "" : relativePath.replace('\\', '/');
                var isProtected = normalizedPath != null && normalizedPath.contains("Evo Driver/Protegidos");

                // time turns DATE_ADDED seconds into milliseconds to match the cutoff in
                // deleteExpired, e.g. 1,000 s becomes 1,000,000 ms; negatives clamp to 0, and a
                // row that fails to serialize is skipped.
                try {
                    out.put(new JSONObject()
                            .put("uri", uri.toString())
                            .put("name", fileName == null ? "" : fileName)
                            .put("time", Math.max(0d, (double) cursor.getLong(added)) * 1000d)
                            .put("duration", Math.max(0d, (double) cursor.getLong(duration)))
                            .put("size", Math.max(0d, (double) cursor.getLong(size)))
                            .put("protected", isProtected));
                } catch (JSONException ignored) {}
            }
        } catch (Exception ignored) {}

        // Newest first; a cursor error returns the clips gathered up to that point.
        return out;
    }

    /** Relança exceções verificadas sem declará-las. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates with its real type; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
