package R

import B.Request
import android.util.Log
import app.syvolor.SyvolorSdkFlutterPlugin
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationZoneCallback
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import licensecheck.ServiceCheckCallback
import meldelia.license.ObjectMapTypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Kind 16 forwards zone events to the syvolor plugin's channel (delegate: the plugin); kind 0 is
 * the map SDK's signature reply (delegate: its B.Request). A mismatched pair builds fine and only
 * fails with ClassCastException when that callback first runs.
 */
class PluginBridge(val kind: Int, val delegate: Any?) : MeldeliaLocationZoneCallback, Callback {

    /**
     * The map SDK's signature check failed to reach the server: the signature flag and the focus
     * POI are cleared, but only when the holder has a listener.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (((delegate as Request).listener as MeldeliaMapSDK.InitListener?) != null) {
            MeldeliaMapSDK.isSignaturePass = false
            MeldeliaMapSDK.focusPoi = null
        }
    }

    /**
     * The map SDK's signature reply; a pass goes on to the licence check.
     */
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val body = response.body!!.string()
            // Gson reads untyped JSON numbers as Double, hence the cast before toInt. A
            // missing or non-numeric errorCode throws out of this callback.
            val map = ((delegate as Request).extra as Gson).fromJson(body, Any::class.java) as Map<*, *>
            val errorCode = (map["errorCode"] as Double).toInt()
            // A missing result counts as false, so the check passes only when errorCode is
            // 0 and result is true.
            val result = if (map["result"] == null) false else (map["result"] as Boolean)
            if (errorCode == 0 && result) {
                if ((delegate.listener as MeldeliaMapSDK.InitListener?) != null) {
                    MeldeliaMapSDK.isSignaturePass = true
                    MeldeliaMapSDK.focusPoi = null
                    val holder = delegate
                    synchronized(holder) {
                        // Follow-up request: check which services the licence covers
                        val url = (holder.url as String) + "api/meldelia-api/license/check/service"
                        val builder = OkHttpClient.Builder()
                        val unit = TimeUnit.SECONDS
                        builder.connectTimeout(60L, unit)
                        builder.readTimeout(60L, unit)
                        builder.writeTimeout(60L, unit)
                        builder.retryOnConnectionFailure(true)
                        val client = builder.build()
                        val params = HashMap<String, Any?>()
                        val codes = arrayOf(holder.code as String)
                        params["apiKey"] = holder.key as String
                        // serviceCode is sent as a one-element array holding holder.code.
                        params["serviceCode"] = codes
                        val json = (holder.extra as Gson).toJson(params, ObjectMapTypeToken().type)
                        val payload = json.toRequestBody("application/json; charset=utf-8".toMediaType())
                        val requestBuilder = okhttp3.Request.Builder()
                        requestBuilder.post(payload)
                        requestBuilder.url(url)
                        val request = requestBuilder.build()
                        // The licence check finishes in ServiceCheckCallback, after this
                        // callback has already returned.
                        client.newCall(request).enqueue(ServiceCheckCallback(holder))
                    }
                }
            } else if ((delegate.listener as MeldeliaMapSDK.InitListener?) != null) {
                MeldeliaMapSDK.isSignaturePass = false
                MeldeliaMapSDK.focusPoi = null
            }
        } else if (((delegate as Request).listener as MeldeliaMapSDK.InitListener?) != null) {
            MeldeliaMapSDK.isSignaturePass = false
            MeldeliaMapSDK.focusPoi = null
        }
    }

    /**
     * The zone event reaches the channel as a map with action "in". No result callback is passed,
     * so no reply is awaited.
     */
    override fun onZoneIn(zoneId: String?, zoneName: String?) {
        Log.d("SyvolorSdkFlutterPlugin", "onZoneIn: id=$zoneId name=$zoneName")
        val map = mapOf("action" to "in", "zoneId" to zoneId, "zoneName" to zoneName)
        val channel = (delegate as SyvolorSdkFlutterPlugin).channel
        channel.invokeMethod("onZoneEvent", map, null)
    }

    /**
     * This sends the same map shape as onZoneIn, with action "out".
     */
    override fun onZoneOut(zoneId: String?, zoneName: String?) {
        Log.d("SyvolorSdkFlutterPlugin", "onZoneOut: id=$zoneId name=$zoneName")
        val map = mapOf("action" to "out", "zoneId" to zoneId, "zoneName" to zoneName)
        val channel = (delegate as SyvolorSdkFlutterPlugin).channel
        channel.invokeMethod("onZoneEvent", map, null)
    }
}
