// Stand-in for an ML Kit component (obfuscated as k1.d_2): holds the dependency it was built with.
package k1;

public final class d_2 {
   public final Object a;

   public d_2(Object dependency) {
      this.a = dependency;
   }
}
