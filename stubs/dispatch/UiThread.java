/*
 * Stand-in for the App Center SDK's main-thread handler, as AppCenterProvider uses it.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;

public final class UiThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
