package app.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.enums.EnumEntries;

/**
 * Iterator over a source by position from 0. It never modifies the source, and remove() always
 * throws.
 */
public class ReadOnlyIterator implements Iterator {
    // 0 walks an Object[] source, any other value walks an EnumEntries source
    public final int kind;
    /**
     * Starts at 0 from the field default. The constructor never sets it.
     */
    public int index;
    public final Object source;

    public ReadOnlyIterator(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.index < ((Object[]) this.source).length;
            default:
                return this.index < ((EnumEntries) this.source).size();
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                try {
                    return ((Object[]) this.source)[this.index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undo the post-increment so that a failed next() leaves the position
                    // unchanged and hasNext() still returns false.
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            default:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int i = this.index++;
                return ((EnumEntries) this.source).get(i);
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
