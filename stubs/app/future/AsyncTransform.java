// Stand-in for CameraX's AsyncFunction (androidx.camera.core.impl.utils.futures): gives the future the chain waits for next.
package app.future;

import app.request.RequestRecord;

public interface AsyncTransform {

   RequestRecord getStreamingSource(Object input);
}
