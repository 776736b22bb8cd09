package app.syvolor

import android.util.Log
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider

/**
 * The plugin's default analytics provider: it logs each event.
 */
class SyvolorAnalyticsProvider : AnalyticsProvider() {
    override fun logEvent(event: String?, properties: MutableMap<String, Any>?, flag: Int) {
        Log.i("SyvolorSdkFlutterPlugin", "logEvent: $event $properties $flag")
    }
}
