/*
 * Static helpers for building and slicing strings, copying maps into unmodifiable views, creating
 * AtProtobuf values, and guards that throw ClassCastException.
 */
package app.util;

import app.tasks.FieldBuilder;

import app.action.AtProtobuf;

import app.descriptor.FieldDescriptor;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.E5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.W5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.j5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AppUtils {

    public static int sumWithOffset(int a, int b, int c) {
        // Adds b and c to the value j5.H returns for a.
        return j5.H(a) + b + c;
    }

    public static int lengthDelta(int length, String s, String t) {
        // Fails if s is null, using t as the label; otherwise, e.g., s "abcde" with length 2
        // returns 3.
        Intrinsics.checkNotNullExpressionValue(s, t);
        return s.length() - length;
    }

    public static AtProtobuf createHolderFromMap(HashMap map, int extra) {
        // The copy is discarded, so the result depends only on extra.
        Collections.unmodifiableMap(new HashMap(map));
        return new AtProtobuf(extra);
    }

    public static AtProtobuf createRefFromMap(HashMap map, int extra) {
        Collections.unmodifiableMap(new HashMap(map));
        return new AtProtobuf(extra);
    }

    public static FieldDescriptor initWithHandle(int handleVal, FieldBuilder builder) {
        AtProtobuf atProtobuf = new AtProtobuf(handleVal);
        builder.withProperty(atProtobuf);
        return builder.build();
    }

    public static ClassCastException castFailure(Object obj) {
        // A null obj throws NullPointerException here; otherwise the exception is returned, not
        // thrown.
        obj.getClass();
        return new ClassCastException();
    }

    public static String appendInt(int value, String base) {
        return new StringBuilder(base).append(value).toString();
    }

    public static String subSequenceString(int diff, String full, int limit, int start) {
        // The end index is diff + limit: full "abcdef" with start 1, diff 2 and limit 2 gives
        // "bcd".
        return full.subSequence(start, diff + limit).toString();
    }

    public static String concatFourParts(String a, int b, String c, int d) {
        return new StringBuilder(a).append(b).append(c).append(d).toString();
    }

    /**
     * Builds a new mutable map holding one entry, unlike Collections.singletonMap.
     */
    public static HashMap singletonMap(Class key, AtProtobuf holder) {
        HashMap m = new HashMap();
        m.put(key, holder);
        return m;
    }

    public static HashMap singletonRefMap(Class key, AtProtobuf ref) {
        HashMap m = new HashMap();
        m.put(key, ref);
        return m;
    }

    public static Map unmodifiableCopy(HashMap map) {
        // Copying first keeps later changes to the caller's map out of the returned view.
        return Collections.unmodifiableMap(new HashMap(map));
    }

    public static void requireNullE5(E5 e) {
        // Null passes silently; any non-null value throws.
        if (e != null) throw new ClassCastException();
    }

    public static void requireNullW5(W5 w) {
        if (w != null) throw new ClassCastException();
    }

    public static void requireNullObject(Object obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static void touchMapCopy(HashMap map) {
        Collections.unmodifiableMap(new HashMap(map));
    }
}
