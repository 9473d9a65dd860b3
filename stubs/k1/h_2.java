// Stand-in for an ML Kit component type (obfuscated as k1.h_2): the dependency a text-recogniser factory asks its container for.
package k1;

public final class h_2 {
}
