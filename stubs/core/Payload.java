// Stand-in for the value a CameraX LiveDataObservable carries (the T of Result<T>).
package core;

public final class Payload {
   public final Object value;

   public Payload(Object value) {
      this.value = value;
   }
}
