package app.overlay;

import br.com.zalnevel.driver.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the dashcam recordings on the activity's background thread, then, on the UI thread, clears
 * busy and sends "dashcamRecordingsResult" {requestId, recordings}. When a newer request arrived
 * meanwhile (pendingTripId moved on), the list is loaded again for it.
 */
public final class RecordingsLoader implements Runnable {
    public final MainActivity activity;
    public final long sequence;
    public final String requestId;
    /** Null while listing; set on the copy that delivers on the UI thread. */
    public final JSONArray recordings;

    public RecordingsLoader(MainActivity activity, long sequence, String requestId) {
        this(activity, sequence, requestId, null);
    }

    public RecordingsLoader(MainActivity activity, long sequence, String requestId, JSONArray recordings) {
        this.activity = activity;
        this.sequence = sequence;
        this.requestId = requestId;
        this.recordings = recordings;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (this.recordings == null) {
            JSONArray list;
            try {
                list = DashcamStorage.listRecordings(activity);
            } catch (Exception e) {
                list = new JSONArray();
            }
            activity.runOnUiThread(new RecordingsLoader(activity, this.sequence, this.requestId, list));
            return;
        }
        activity.busy = false;
        if (activity.destroyed) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", this.requestId);
            result.put("recordings", this.recordings);
            activity.sendEvent("dashcamRecordingsResult", result);
        } catch (JSONException e) {
        }
        if (activity.pendingTripId != this.sequence) {
            activity.startBackgroundSync();
        }
    }
}
