// Stand-in for a CameraX capture-result observer that attaches to a Route (type only).
package capture;

public final class CaptureObserver {
}
