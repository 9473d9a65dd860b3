// Stand-in for Firebase's ComponentContainer (obfuscated as Z0.t_2): b(type) gives the registered instance of a type.
package Z0;

public interface t_2 {
   Object b(Class type);
}
