/*
 * Bundles several small adapters into one class. A static helper deletes text around a collapsed
 * cursor, but only when the range touches an EmojiSpan. The other members are a clock read, a
 * Firebase component factory, camcorder profile lookups, a Dynamite module version policy and the
 * value-mapping methods f and g. The final kind field is set at construction and is read only by f
 * to pick a branch. Every other member ignores kind, and the class holds no other state.
 */
package app.compat;

import R0.z_2;

import S0.T7;
import S0.f8;

import android.content.Context;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;

import androidx.emoji2.text.EmojiSpan;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.a4;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.h3;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

import e0.b;

import java.util.ArrayList;

import k1.h_2;

import r.B_2;

public final class CameraEmojiBridge implements DynamiteModule.VersionPolicy, ComponentFactory, k.d_2, T7, h3, x0.a_2 {
    /**
     * Branch selector for f: 8 maps an f8 record, and any other value takes the default string
     * branch.
     */
    public final int kind;

    public CameraEmojiBridge(int i) {
        this.kind = i;
    }

    /**
     * Fixes kind at 10, so f takes its default branch.
     */
    public CameraEmojiBridge(B_2 owner) {
        this.kind = 10;
    }

    // Deletes text around the cursor, widening the range so whole emoji spans are removed.
    public static boolean deleteEmojiAwareSurrounding(b inputConnection, Editable editable, int n, int m, boolean mode) {
        // In mode true, n and m count code points, with a surrogate pair counted as one. In mode
        // false they count plain chars.
        int max;
        if (editable == null || n < 0 || m < 0) {
            return false;
        }

        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        // Only a collapsed cursor qualifies. A selection or a missing cursor returns false and
        // nothing is deleted.
        if (start == -1 || end == -1 || start != end) {
            return false;
        }

        if (mode) {
            max = Math.max(n, 0);
            int len = editable.length();
            if (start < 0 || len < start || max < 0) {
                start = -1;
            } else {
                // isTrailing means a low surrogate was just passed and its high half must come
                // next. Example: with text "ab😀", the cursor at 4 and n = 1, the walk reads index
                // 3 (low), then index 2 (high), reaches max 0 and sets start to 2, so the whole
                // pair is covered.
                boolean isTrailing = false;
                int i = start;
                while (true) {
                    if (max == 0) {
                        start = i;
                        break;
                    }
                    i--;
                    // Running past the start is accepted and gives 0, even with fewer than n code
                    // points. The exception is a low surrogate still waiting for its high half,
                    // which makes the range invalid.
                    if (i < 0) {
                        if (isTrailing) {
                            start = -1;
                        } else {
                            start = 0;
                        }
                        break;
                    }
                    char c = editable.charAt(i);
                    if (isTrailing) {
                        if (!Character.isHighSurrogate(c)) {
                            start = -1;
                            break;
                        }
                        max--;
                        isTrailing = false;
                    } else if (!Character.isSurrogate(c)) {
                        max--;
                    } else if (Character.isHighSurrogate(c)) {
                        // A high surrogate reached first has no low half directly after it in this
                        // walk, for example when the cursor splits a pair. The range becomes -1
                        // and the method later returns false.
                        start = -1;
                        break;
                    } else {
                        isTrailing = true;
                    }
                }
            }
            int max2 = Math.max(m, 0);
            int len2 = editable.length();
            if (end < 0 || len2 < end || max2 < 0) {
                end = -1;
            } else {
                // Forward mirror of the walk above: isLeading means a high surrogate was passed
                // and the next char must be its low half. Example: with "😀a", the cursor at 0 and
                // m = 1, the walk steps past indices 0 and 1, giving end 2.
                boolean isLeading = false;
                int k = end;
                while (true) {
                    if (max2 == 0) {
                        end = k;
                        break;
                    }
                    // Reaching the end stops at len2 even with fewer than m code points, unless a
                    // high surrogate is left without its low half.
                    if (k >= len2) {
                        if (isLeading) {
                            end = -1;
                        } else {
                            end = len2;
                        }
                        break;
                    }
                    char c2 = editable.charAt(k);
                    if (isLeading) {
                        if (!Character.isLowSurrogate(c2)) {
                            end = -1;
                            break;
                        }
                        max2--;
                        k++;
                        isLeading = false;
                    } else if (!Character.isSurrogate(c2)) {
                        max2--;
                        k++;
                    } else if (Character.isLowSurrogate(c2)) {
                        end = -1;
                        break;
                    } else {
                        k++;
                        isLeading = true;
                    }
                }
            }
            if (start == -1 || end == -1) {
                return false;
            }
        } else {
            // Plain char offsets clamped to [0, length]. Surrogate pairs are not checked in this
            // mode.
            start = Math.max(start - n, 0);
            end = Math.min(end + m, editable.length());
        }

        // Deletion happens only when the range touches at least one EmojiSpan, and the range then
        // grows to cover every such span fully. With no span, false is returned and the text is
        // unchanged.
        EmojiSpan[] spansToRemove = editable.getSpans(start, end, EmojiSpan.class);
        if (spansToRemove != null && spansToRemove.length > 0) {
            for (EmojiSpan span : spansToRemove) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                // Each span can only widen the range. Example: a range of 3..4 touching a span at
                // 2..4 becomes 2..4.
                start = Math.min(spanStart, start);
                end = Math.max(spanEnd, end);
            }
            int safeStart = Math.max(start, 0);
            int safeEnd = Math.min(end, editable.length());
            // The delete sits between the two batch calls on inputConnection. If delete throws,
            // endBatchEdit is not reached.
            inputConnection.beginBatchEdit();
            editable.delete(safeStart, safeEnd);
            inputConnection.endBatchEdit();
            return true;
        }
        return false;
    }

    @Override
    public long a() {
        // Milliseconds since boot, including deep sleep and unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Object create(ComponentContainer componentRegistry) {
        // Resolves the h_2 component from the container at creation time and hands it to the new
        // k1.d_2.
        return new k1.d_2(componentRegistry.get(h_2.class));
    }

    @Override
    public boolean c(int i, int i2) {
        // Delegates straight to the platform check for a (camera id, quality) pair. e fetches the
        // profile for the same pair.
        return CamcorderProfile.hasProfile(i, i2);
    }

    @Override
    public DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String str, DynamiteModule.VersionPolicy.IVersions versions)
            throws DynamiteModule.LoadingException {
        // A new result is built on each call. When the remote version wins, zza is never called
        // and localVersion keeps its default.
        DynamiteModule.VersionPolicy.SelectionResult selection = new DynamiteModule.VersionPolicy.SelectionResult();
        // A nonzero remote version selects the remote module (1). Otherwise the local version is
        // read, and selects the local module (-1) when it is nonzero. When both are zero, the
        // selection is not set here.
        int preferred = versions.zzb(context, str, true);
        selection.remoteVersion = preferred;
        if (preferred != 0) {
            selection.selection = 1;
        } else {
            int resourceId = versions.zza(context, str);
            selection.localVersion = resourceId;
            if (resourceId != 0) {
                selection.selection = -1;
            }
        }
        return selection;
    }

    @Override
    public CamcorderProfile e(int i, int i2) {
        return CamcorderProfile.get(i, i2);
    }

    @Override
    public Object f(Object obj) {
        switch (this.kind) {
            case 8:
                // Copies the first four fields into the result before calling z_2.a. That call
                // receives the g list, or an empty list when g is null, together with k1.b(8).
                f8 item = (f8) obj;
                final o1.a_2 result = new o1.a_2(item.a, item.b, item.c, item.d);
                ArrayList entries = item.g;
                z_2.a(entries == null ? new ArrayList<>() : entries, new k1.b(8));
                return result;
            default:
                // Reads field a of the o1.b as a String, and null becomes the empty string.
                String str = (String) ((o1.b) obj).a;
                if (str != null) {
                    return str;
                }
                return "";
        }
    }

    @Override
    public String g(Object obj) {
        return ((a4) obj).a;
    }
}
