// Stand-in for CameraX's UseCase: the use case's name (its id is name + hash).
package camera;

public class UseCase {
   public final String name;

   public UseCase(String name) {
      this.name = name;
   }
}
