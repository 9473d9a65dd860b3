// Stand-in for Play services' DynamiteModule.VersionPolicy.IVersions (obfuscated as N0.c_2): e = remote version, d = local version.
package N0;

import android.content.Context;

public interface c_2 {
   int e(Context context, String moduleId, boolean forceStaging);

   int d(Context context, String moduleId);
}
