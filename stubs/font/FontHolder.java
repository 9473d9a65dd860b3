// Stand-in for androidx.core ResourcesCompat.FontCallback: applies a retrieved font to its TextView.
package font;

import android.graphics.Typeface;
import android.widget.TextView;
import java.lang.ref.WeakReference;

public final class FontHolder {
   private final WeakReference<TextView> view;

   public FontHolder(TextView view) {
      this.view = new WeakReference<>(view);
   }

   // onFontRetrieved(typeface)
   public final void setTypeface(Typeface typeface) {
      TextView textView = this.view.get();
      if (textView != null) {
         textView.setTypeface(typeface);
      }
   }
}
