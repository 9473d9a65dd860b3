// Stand-in for Kotlin's EnumEntries (kotlin.enums): the read-only list of an enum's constants.
package list;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class IndexedList<E> extends AbstractList<E> implements RandomAccess {
   private final E[] entries;

   public IndexedList(E[] entries) {
      this.entries = entries.clone();
   }

   @Override
   public int size() {
      return this.entries.length;
   }

   @Override
   public E get(int index) {
      return this.entries[index];
   }
}
