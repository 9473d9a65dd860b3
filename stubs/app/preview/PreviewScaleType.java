// Stand-in for CameraX's PreviewView.ScaleType (androidx.camera.view), in CameraX's order (PreviewTransform switches on the ordinal).
package app.preview;

public enum PreviewScaleType {
   FILL_START,
   FILL_CENTER,
   FILL_END,
   FIT_START,
   FIT_CENTER,
   FIT_END
}
