/*
 * Callback that receives a new Intent and returns a boolean.
 */
package messaging.channel;

import android.content.Intent;

public interface NewIntentListener {
    boolean onNewIntent(Intent intent);
}
