// Stand-in for Firebase's ComponentFactory (obfuscated as Z0.d_2): b(container) builds a component from its dependencies.
package Z0;

public interface d_2 {
   Object b(t_2 container);
}
