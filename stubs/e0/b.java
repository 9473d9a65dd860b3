// Stand-in for emoji2's EmojiInputConnection (obfuscated as e0.b): an InputConnectionWrapper whose batch edits reach the wrapped connection.
package e0;

import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public class b extends InputConnectionWrapper {

   public b(InputConnection target) {
      super(target, false);
   }
}
