// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback: told when the emoji font has loaded or failed.
package app.text;

import android.graphics.Typeface;

public interface EmojiInitCallback {

   void onLoaded(Typeface typeface);

   void onFailure(Throwable error);
}
