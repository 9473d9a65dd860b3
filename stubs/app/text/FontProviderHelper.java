// Stand-in for emoji2's DefaultEmojiCompatConfig.create(Context): finds the system emoji font provider, or null when the device has none.
package app.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.provider.FontRequest;
import android.util.Base64;
import androidx.emoji2.text.n_2;
import app.emoji.FontConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FontProviderHelper {

   private FontProviderHelper() {
   }

   public static FontConfig findProvider(Context context) {
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> found = pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
      for (ResolveInfo info : found) {
         ProviderInfo provider = info.providerInfo;
         if (provider == null || provider.applicationInfo == null || (provider.applicationInfo.flags & 1) == 0) {
            continue; // only system (FLAG_SYSTEM) providers
         }
         // When the package lookup fails, this stub tries the next system provider, unlike emoji2,
         // which looks only at the first system provider and returns null.
         try {
            Signature[] signatures = pm.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures;
            List<byte[]> certs = new ArrayList<>();
            if (signatures != null) {
               for (Signature s : signatures) {
                  certs.add(s.toByteArray());
               }
            }
            FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", Collections.singletonList(certs));
            return new FontConfig(new n_2(context, request));
         } catch (PackageManager.NameNotFoundException e) {
            // try the next one
         }
      }
      return null;
   }
}
