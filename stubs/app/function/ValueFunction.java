// Stand-in for androidx.arch.core.util.Function: maps one value to another.
package app.function;

public interface ValueFunction {

   Object apply(Object input);
}
