// Stand-in for CameraX's UseCase: the use case's name (its id is name + hash).
package camera;

public class OverlayClickListener {
   public final String name;

   public OverlayClickListener(String name) {
      this.name = name;
   }
}
