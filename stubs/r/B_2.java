// Stand-in for an obfuscated library owner type (r.B_2): used only as a constructor parameter type.
package r;

public final class B_2 {
}
