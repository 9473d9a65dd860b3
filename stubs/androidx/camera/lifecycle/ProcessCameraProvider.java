// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): the process-wide provider that binds use cases to a lifecycle and a camera.
package androidx.camera.lifecycle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import camera.CameraInfo;
import camera.CameraSelector;
import camera.CameraX;
import camera.Preview;

import concurrent.CameraProviderFuture;

import java.util.ArrayList;

public final class ProcessCameraProvider {
   public static final ProcessCameraProvider g = new ProcessCameraProvider();

   /** Guards b_2, the cached initialisation future. */
   public final Object a = new Object();
   public CameraProviderFuture b_2;
   public CameraX mCameraX;
   private final ArrayList<Preview> bound = new ArrayList<>();
   private final ArrayList<Binding> owners = new ArrayList<>();

   /** Unbinds every use case (CameraX's internal unbindAll). */
   public void f() {
      this.unbindAll();
   }

   public void unbindAll() {
      ArrayList<Preview> previews;
      ArrayList<Binding> bindings;
      synchronized (this.a) {
         previews = new ArrayList<>(this.bound);
         bindings = new ArrayList<>(this.owners);
         this.bound.clear();
         this.owners.clear();
      }
      for (Binding binding : bindings) binding.owner.getLifecycle().removeObserver(binding);
      for (Preview preview : previews) preview.detach();
   }

   /**
    * Binds the preview to the first camera the selector accepts (IllegalArgumentException when
    * there is none) for as long as the owner's lifecycle is not destroyed.
    */
   public CameraInfo bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Preview preview) {
      CameraX cameraX = this.mCameraX;
      if (cameraX == null) throw new IllegalStateException("CameraX is not initialized.");
      if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
         throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
      }
      CameraInfo camera = selector.select(cameraX.mCameraRepository.getCameras());
      Binding binding = new Binding(owner);
      synchronized (this.a) {
         this.bound.remove(preview);
         this.bound.add(preview);
         this.owners.add(binding);
      }
      owner.getLifecycle().addObserver(binding);
      preview.attach(camera, cameraX.context);
      return camera;
   }

   private final class Binding implements DefaultLifecycleObserver {
      final LifecycleOwner owner;

      Binding(LifecycleOwner owner) {
         this.owner = owner;
      }

      @Override
      public void onDestroy(LifecycleOwner source) {
         ProcessCameraProvider.this.unbindAll();
      }
   }
}
