// Stand-in for Play services' DynamiteModule.VersionPolicy.SelectionResult (obfuscated as N0.d_2): a = local version, b = remote version, c = selection (-1 local, 0 none, 1 remote).
package N0;

public final class d_2 {
   public int a;
   public int b;
   public int c;
}
