// Stand-in for Play services' DynamiteModule.VersionPolicy (obfuscated as N0.e_2): d picks the module version to load.
package N0;

import android.content.Context;

public interface e_2 {
   d_2 d(Context context, String moduleId, c_2 versions);
}
