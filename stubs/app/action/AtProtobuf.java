// Stand-in for Firebase encoders' AtProtobuf (a field property with its protobuf tag).
package app.action;

public final class AtProtobuf {
   public final int tag;

   public AtProtobuf(int tag) {
      this.tag = tag;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof AtProtobuf && ((AtProtobuf) obj).tag == this.tag;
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
