/*
 * Callback that receives an activity result's request code, result code and data Intent.
 */
package messaging.channel;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
