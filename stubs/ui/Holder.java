// Stand-in for CameraX's PreviewView surface-provider holder: the preview it forwards requests to.
package ui;

public final class Holder {
   public final Object preview;

   public Holder(Object preview) {
      this.preview = preview;
   }
}
