/*
 * Bridges a StreamController to async callbacks: applying marks the stream as streaming, and the
 * streaming source is the frame awaited from the controller's implementation, which must be a
 * PreviewSurface.
 */
package app.preview;

import app.common.StreamController;
import app.function.ValueFunction;
import app.future.AsyncTransform;
import app.request.RequestRecord;

public final class StreamingCallback implements AsyncTransform, ValueFunction {

    public final StreamController controller;

    @Override
    public Object apply(Object unused) {
        this.controller.updateState(StreamState.STREAMING);
        return null;
    }

    @Override
    public RequestRecord getStreamingSource(Object unused) {
        return ((PreviewSurface) this.controller.implementation).awaitFrame();
    }

    public StreamingCallback(StreamController controller) {
        this.controller = controller;
    }
}
