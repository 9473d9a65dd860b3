// Stand-in for emoji2's FontRequestEmojiCompatConfig (EmojiCompat.Config): holds the metadata loader in field a.
package app.emoji;

import androidx.emoji2.text.n_2;

public final class FontConfig {
   // mMetadataLoader
   public final n_2 a;

   public FontConfig(n_2 loader) {
      this.a = loader;
   }
}
