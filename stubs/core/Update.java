// Stand-in for CameraX's LiveDataObservable.Result: one posted value.
package core;

public final class Update {
   public final Payload payload;

   public Update(Payload payload) {
      this.payload = payload;
   }
}
