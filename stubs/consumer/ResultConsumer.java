// Stand-in for androidx.core.util.Consumer: accepts one value.
package consumer;

public interface ResultConsumer {

   void accept(Object value);
}
