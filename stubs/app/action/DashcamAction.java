// Stand-in for Firebase encoders' AtProtobuf (a field property with its protobuf tag); the name is the decompiler's.
package app.action;

public final class DashcamAction {
   public final int tag;

   public DashcamAction(int tag) {
      this.tag = tag;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof DashcamAction && ((DashcamAction) obj).tag == this.tag;
   }

   @Override
   public int hashCode() {
      return this.tag;
   }

   @Override
   public String toString() {
      return "@Protobuf(tag=" + this.tag + ")";
   }
}
