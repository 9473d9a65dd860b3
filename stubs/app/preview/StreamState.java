// Stand-in for CameraX's PreviewView.StreamState.
package app.preview;

public enum StreamState {
   IDLE,
   STREAMING
}
