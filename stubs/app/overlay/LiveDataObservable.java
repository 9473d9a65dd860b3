// Stand-in for CameraX's LiveDataObservable (androidx.camera.core.impl): the LiveData its observers are added to and removed from.
package app.overlay;

import androidx.lifecycle.x_2;

public final class LiveDataObservable {
   public final x_2 liveData = new x_2();
}
