// Stand-in for CameraX's camera2 RequestMonitor: the capture requests still in flight.
package app.monitor;

import app.request.RequestRecord;
import java.util.HashSet;
import java.util.Set;

public final class RequestMonitor {
   public final Set<RequestRecord> requests = new HashSet<>();
}
