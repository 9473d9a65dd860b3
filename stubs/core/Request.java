// Stand-in for the CameraX request object a Presenter carries out (type only).
package core;

public final class Request {
}
