// Stand-in for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader: the loader's application context.
package app.emoji;

import android.content.Context;

public final class EmojiInitializer {
   public final Context context;

   public EmojiInitializer(Context context) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
   }
}
