// Stand-in for CameraX's UseCaseAttachState.UseCaseAttachInfo: whether a use case is active and attached.
package core;

public final class UseCaseState {
   public boolean active;
   // attached
   public boolean pinned;
}
