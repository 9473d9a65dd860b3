// Stand-in for ML Kit's internal function interface (obfuscated as S0.T7): f(input) gives the converted value.
package S0;

public interface T7 {
   Object f(Object input);
}
