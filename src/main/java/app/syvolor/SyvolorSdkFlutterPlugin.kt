/*
 * Bridges a Flutter method channel to the Meldelia map and location SDK and to the analytics
 * setup. It answers Dart calls that start the SDK, read a first-use flag, open the map, set the
 * map language, and run a stub POI query. onAttachedToEngine creates the channel, stores the
 * application context and caches the engine, and onDetachedFromEngine undoes all three, so
 * onMethodCall works only between the two. startSDK wires this plugin into the SDK through
 * callback adapters and clears the flag kept in the SyvoLorSDK shared preferences, which
 * isFirstTimeUse reads back.
 */
package app.syvolor

import R.PluginBridge
import android.app.Application
import android.content.Context
import android.util.Log
import com.zenmeria.syvolor.analyticssdk.AnalyticsManager
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationManager
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import messaging.channel.MethodCall
import messaging.channel.MethodCallHandler
import messaging.channel.MethodChannel
import messaging.channel.MethodResult

class SyvolorSdkFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    lateinit var channel: MethodChannel
    private var context: Context? = null

    /**
     * The four activity lifecycle callbacks do nothing; this plugin works only with the
     * application context taken from the engine binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.syvolor_sdk_flutter_plugin.foreground_channel"
        )
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // Cached under the plugin's name so the engine can be looked up elsewhere by that key;
        // onDetachedFromEngine replaces the entry with null.
        FlutterEngineCache.getInstance().put("SyvolorSdkFlutterPlugin", flutterPluginBinding.flutterEngine)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
        FlutterEngineCache.getInstance().put("SyvolorSdkFlutterPlugin", null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        Log.d("SyvolorSdkFlutterPlugin", "onMethodCall: ${call.method}")
        when (call.method) {
            "startSDK" -> {
                Log.i("SyvolorSdkFlutterPlugin", "startSDK: begin")
                // Initialize the Meldelia map SDK and analytics with the application
                Log.i("SyvolorSdkFlutterPlugin", "setupApplication: initialize MeldeliaMapSDK")
                // Both casts assume onAttachedToEngine stored a context that is an Application; a
                // null context makes the cast throw before any reply is sent.
                MeldeliaMapSDK.initialize(context as Application)
                AnalyticsManager.setup(context as Application)
                AnalyticsProvider.setDefaultAnalyticsProvider(SyvolorAnalyticsProvider())
                // A new LocationCallbackAdapter holding this plugin is created here, and another
                // for the location listener and for the direction callback below.
                MeldeliaMapSDK.setCloseMapCallback(LocationCallbackAdapter(this))

                // Register callbacks on the location manager to consume SDK events
                if (context != null) {
                    val locationManager = MeldeliaLocationManager.getInstance(context!!)
                    locationManager.setLocationListener(LocationCallbackAdapter(this))
                    locationManager.setLocationZoneListener(PluginBridge(16, this))
                    locationManager.setMeldeliaLocationDirectionCallback(
                        LocationCallbackAdapter(
                            this
                        )
                    )
                }

                // Mark first-time usage consumed
                if (context != null) {
                    val sharedPreferences = context!!.getSharedPreferences("SyvoLorSDK", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    // After this, isFirstTimeUse answers false; apply writes to disk
                    // asynchronously, but the in-memory preference value changes at once.
                    editor.putBoolean("isFirstTimeUse", false)
                    editor.apply()
                }

                // Replies 0 whatever the setup calls did, as long as none of them threw.
                result.success(0)
            }

            "isFirstTimeUse" -> {
                if (context != null) {
                    val sharedPreferences =
                        context!!.getSharedPreferences("SyvoLorSDK", Context.MODE_PRIVATE)
                    // Defaults to true when startSDK has never stored the flag, so a fresh install
                    // reports first-time use.
                    val isFirstTimeUse = sharedPreferences.getBoolean("isFirstTimeUse", true)
                    result.success(isFirstTimeUse)
                } else {
                    result.error("Invalid context", "Context is required", null)
                }
            }

            "openMap" -> {
                Log.i("SyvolorSdkFlutterPlugin", "openMap: begin")
                val poiIds = call.argument<List<String>>("poiIds")
                val selectedPoiExternalId = call.argument<String>("selectedPoiExternalId")

                Log.i("SyvolorSdkFlutterPlugin", "openMap: calling MeldeliaMapSDK.openMap()")
                // With a context available, make sure the location service is running
                if (context != null) {
                    // A failure here is only logged as a warning; the map below still opens and
                    // the call still succeeds.
                    try {
                        Log.i("SyvolorSdkFlutterPlugin", "openMap: starting Meldelia location service")
                        val lm = MeldeliaLocationManager.getInstance(context as Context)
                        lm.enableHK80(true)
                        lm.startLocationService()
                        Log.i("SyvolorSdkFlutterPlugin", "openMap: startLocationService() invoked")
                    } catch (e: Exception) {
                        Log.w("SyvolorSdkFlutterPlugin", "Failed to start Meldelia location service", e)
                    }
                }

                // The selected POI, found by its external id, opens focused; the map SDK takes no
                // list of POIs, so poiIds stays unused.
                val selectedPoi = selectedPoiExternalId?.let { id -> MeldeliaMapSDK.getAllPois().firstOrNull { it.externalId == id } }
                // A missing selectedPoiExternalId, or one that matches no POI from getAllPois,
                // falls back to opening the unfocused map.
                if (selectedPoi != null) {
                    MeldeliaMapSDK.focusPoiOnMap(selectedPoi.poiId)
                } else {
                    MeldeliaMapSDK.openMap()
                }
                result.success(0)
            }

            "getPoiListWithDurationAndDistance" -> {
                // Replies without data
                result.success(null)
            }

            "updateLanguage" -> {
                val langId = call.argument<Int>("langId")
                if (langId != null) {
                    // Unknown ids fall back to English; for example, langId 4 gives "en", the same
                    // as 1.
                    val language = when (langId) {
                        1 -> "en"
                        2 -> "zh-HK"
                        3 -> "zh-CN"
                        else -> "en"
                    }
                    MeldeliaMapSDK.setLanguage(language)
                    result.success(0)
                } else {
                    // A missing langId is the only case that reaches this error; any integer is
                    // accepted above.
                    result.error("Invalid language", "Language is required", null)
                }
            }

            else -> {
                // Any method name not matched above, including a misspelled one sent from Dart, is
                // reported as not implemented.
                result.notImplemented()
            }
        }
    }
}
