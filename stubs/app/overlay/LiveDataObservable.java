// Stand-in for CameraX's LiveDataObservable (androidx.camera.core.impl): the LiveData its observers are added to and removed from.
package app.overlay;

import androidx.lifecycle.MutableLiveData;

public final class LiveDataObservable {
   public final MutableLiveData<Object> liveData = new MutableLiveData<>();
}
