// Stand-in for emoji2's EmojiCompatInitializer load callback (androidx.emoji2.text): passes the loader's outcome on and shuts the loading executor down.
package androidx.emoji2.text;

import android.graphics.Typeface;
import app.text.EmojiInitCallback;
import java.util.concurrent.ThreadPoolExecutor;

public final class j_2 {
   public final EmojiInitCallback callback;
   public final ThreadPoolExecutor executor;

   public j_2(EmojiInitCallback callback, ThreadPoolExecutor executor) {
      this.callback = callback;
      this.executor = executor;
   }

   public final void onLoaded(Typeface typeface) {
      try {
         this.callback.onLoaded(typeface);
      } finally {
         this.executor.shutdown();
      }
   }

   public final void onFailed(Throwable error) {
      try {
         this.callback.onFailure(error);
      } finally {
         this.executor.shutdown();
      }
   }
}
