// Stand-in for a Firebase encoders field property holding a tag number (like AtProtobuf).
package app.core;

public final class TagHolder {
   public final int tag;

   public TagHolder(int tag) {
      this.tag = tag;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof TagHolder && ((TagHolder) obj).tag == this.tag;
   }

   @Override
   public int hashCode() {
      return this.tag;
   }

   @Override
   public String toString() {
      return "TagHolder(tag=" + this.tag + ")";
   }
}
