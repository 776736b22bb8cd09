/*
 * Exposes a Flutter method channel named notification_bridge through which Dart code can cancel
 * one posted notification by id, or all of them. onAttachedToEngine must run first: it creates the
 * channel, registers this object as the handler, keeps the application context and caches the
 * engine. onMethodCall then reads that context on each removeBadge call. onDetachedFromEngine only
 * unregisters the handler.
 */
package app.notification

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import messaging.channel.MethodCall
import messaging.channel.MethodCallHandler
import messaging.channel.MethodChannel
import messaging.channel.MethodResult

class NotificationBridgePlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "notification_bridge")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        FlutterEngineCache.getInstance().put("NotificationBridgePlugin", flutterPluginBinding.flutterEngine)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        Log.d("NotificationBridge", "onMethodCall: ${call.method}")
        when (call.method) {
            "removeBadge" -> {
                if (context != null) {
                    val notificationId = call.argument<String>("notificationId")
                    Log.d("NotificationBridge", "removeBadge: $notificationId")
                    val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (notificationId != null) {
                        // The id arrives as a string and is parsed with toInt, so a non-numeric
                        // value throws NumberFormatException before any reply is sent.
                        notificationManager.cancel(notificationId.toInt())
                    } else {
                        // With no notificationId argument, every notification this app has posted
                        // is cancelled.
                        notificationManager.cancelAll()
                    }
                    result.success(null)
                } else {
                    result.error("Invalid context", "Context is required", null)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
}
