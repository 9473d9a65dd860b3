/*
 * Serves unrelated callbacks selected by an integer kind: a place search request to a backend, a
 * reader of one edge of a text line's bounding box, and a provider of a detached
 * SurfaceTexture-backed Surface for a surface request. The search returns a JSONObject that is
 * either built locally for login or unavailability failures or taken directly from the server's
 * response body. The no-op apply and onResult let the class stand in where those interfaces are
 * required.
 */
package app.preview;

import net.ApiResponse;

import concurrent.ExecutorFactory;

import app.function.ValueFunction;
import kotlin.jvm.internal.Intrinsics;
import app.ocr.TextLine;
import app.overlay.BetaHelper;
import app.overlay.ResultCallback;
import app.surface.Dispatcher;
import app.surface.SurfaceRequest;
import app.tasks.SurfaceCallback;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceSearchClient implements ResultCallback, ValueFunction, Dispatcher {

    public final int kind;

    @Override
    public Object apply(Object data) {
        return null;
    }

    public static JSONObject searchPlaces(Context context, String query, String city, String state) throws IOException, JSONException {
        JSONObject put;
        Intrinsics.checkNotNullParameter(context, "c");
        // Without authorization no request is sent, and a local error object with code
        // login_required is returned instead.
        if (!BetaHelper.isAuthorized(context)) {
            put = new JSONObject().put("ok", false).put("code", "login_required").put("message", "Faça login para buscar estabelecimentos.");
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        } else {
            JSONObject jDeviceInfo = BetaHelper.deviceInfo(context);
            jDeviceInfo.put("query", query);
            jDeviceInfo.put("city", city);
            jDeviceInfo.put("state", state);
            // The request body is the device info object extended with the three search fields,
            // and it is sent with the stored token.
            ApiResponse apiResponse = BetaHelper.postJson(context, "/api/v2/places/search", jDeviceInfo, BetaHelper.loadToken(context));
            int statusCode = apiResponse.code;
            if (statusCode == 404) {
                put = new JSONObject().put("ok", false).put("code", "search_unavailable").put("message", "A busca online não está disponível agora.");
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            } else {
                put = (JSONObject) apiResponse.body;
                // Any status other than 404, errors included, returns the server body unchanged;
                // on 401 or 403 access is also revoked, using the server's message or a default.
                if (statusCode == 401 || statusCode == 403) {
                    BetaHelper.revokeAccess(context, put.optString("message", "Acesso beta revogado."));
                }
            }
        }
        return put;
    }

    public Object getLineEdge(Object obj) {
        int kind = this.kind;
        TextLine entry = (TextLine) obj;
        // Kind 3 reads the top edge and every other kind reads the left edge; a line without a
        // bounding box yields 0.
        switch (kind) {
            default:
                Intrinsics.checkNotNullParameter(entry, "line");
                Rect rect = (Rect) entry.boundingBox;
                return rect == null ? 0 : rect.left;
            case 3:
                Intrinsics.checkNotNullParameter(entry, "line");
                Rect rect2 = (Rect) entry.boundingBox;
                return rect2 == null ? 0 : rect2.top;
        }
    }

    @Override
    public void onResult(JSONObject result) {
    }

    public PlaceSearchClient(int kind) {
        this.kind = kind;
    }

    public PlaceSearchClient(PreviewView view) {
        this.kind = 0;
    }

    @Override
    public void onSurfaceRequested(SurfaceRequest request) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setDefaultBufferSize(request.resolution.getWidth(), request.resolution.getHeight());
        // Detaching leaves the texture unbound from the current GL context.
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.provideSurface(surface, ExecutorFactory.create(), new SurfaceCallback(2, surface, surfaceTexture));
    }
}
