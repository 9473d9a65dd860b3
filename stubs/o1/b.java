// Stand-in for an ML Kit internal value holder (obfuscated as o1.b): a is its text value, possibly null.
package o1;

public final class b {
   public Object a;
}
