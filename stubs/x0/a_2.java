// Stand-in for a clock interface (obfuscated as x0.a_2): a() gives the current time in milliseconds.
package x0;

public interface a_2 {
   long a();
}
