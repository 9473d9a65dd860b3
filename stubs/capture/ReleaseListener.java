// Stand-in for CameraX's Consumer<SurfaceRequest.Result>: told when a provided surface is no longer used.
package capture;

import java.util.function.Consumer;

public interface ReleaseListener extends Consumer<Object> {

   void onReleased(Object result);

   @Override
   default void accept(Object result) {
      onReleased(result);
   }
}
