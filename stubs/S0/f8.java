// Stand-in for ML Kit's internal recognised text block (obfuscated as S0.f8): a text, b bounds, c corner points, d language, g its lines.
package S0;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public final class f8 {
   public String a;
   public Rect b;
   public List c;
   public String d;
   public ArrayList g;
}
