// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (androidx.emoji2.text): loads the emoji font from a font provider on its executor.
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;
import java.util.concurrent.Executor;

public final class n_2 {
   // mLock
   public final Object d = new Object();
   // mExecutor: where the font is fetched
   public Executor f;
   public final Context context;
   public final FontRequest request;

   public n_2(Context context, FontRequest request) {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      this.request = request;
   }

   // load(MetadataRepoLoaderCallback): fetch the font on the executor and report to the callback.
   public final void a(j_2 callback) {
      Executor executor;
      synchronized (this.d) {
         executor = this.f;
      }
      // With no executor set this stub throws, whereas emoji2's loader creates its own background
      // executor and loads there.
      if (executor == null) {
         throw new IllegalStateException("EmojiCompat font loader has no executor");
      }
      executor.execute(() -> {
         try {
            FontsContract.FontFamilyResult result = FontsContract.fetchFonts(this.context, null, this.request);
            if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
               throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
            }
            FontsContract.FontInfo[] fonts = result.getFonts();
            if (fonts == null || fonts.length == 0) {
               throw new RuntimeException("fetchFonts failed (empty result)");
            }
            int code = fonts[0].getResultCode();
            if (code != FontsContract.Columns.RESULT_CODE_OK) {
               throw new RuntimeException("fetchFonts result is not OK. (" + code + ")");
            }
            // This stub hands the caller a bare Typeface; emoji2's loader reports a MetadataRepo
            // built from the font.
            Typeface typeface = new Typeface.Builder(this.context.getContentResolver().openFileDescriptor(fonts[0].getUri(), "r").getFileDescriptor()).build();
            callback.onLoaded(typeface);
         } catch (Throwable t) {
            callback.onFailed(t);
         }
      });
   }
}
