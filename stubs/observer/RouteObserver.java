// Stand-in for a CameraX observer that attaches to a Route (type only).
package observer;

public final class RouteObserver {
}
