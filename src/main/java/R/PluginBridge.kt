package R

import actionbar.ToolbarActionHost
import analytics.EventLogger
import analyticsgate.AnalyticsGate
import analyticsgate.GateState
import android.content.Context
import android.graphics.Rect
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.StatFs
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.autofill.AutofillValue
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.fragment.app.J_2
import androidx.fragment.app.N_2
import androidx.fragment.app.S_2
import androidx.fragment.app.T_2
import builders.RequestBuilder
import builders.TargetSpec
import calls.ClientCall
import checks.Checks
import cipher.Decryptor
import com.zenmeria.zeelosdk.lite.location.MeldeliaLocationZoneCallback
import com.zenmeria.zeelosdk.lite.mapui.MeldeliaMapSDK
import com.zenmeria.zeelosdk.lite.mapui.model.CoordinateEncryptedConfig
import com.zenmeria.zeelosdk.lite.mapui.model.ServiceConfig
import com.google.android.gms.location.LocationResult
import com.google.gson.z_2
import common.BoundsTransformer
import common.FlagSet
import common.ValueHolder
import coreview.MediaTypes
import coreview.MenuListener
import coroutinesupport.SuspendedCall
import crypto.EngineCreator
import crypto.EngineFactory
import errors.HttpStatusException
import futures.CompleterAttachment
import futures.FutureCompleter
import injection.ValueProvider
import io.flutter.plugin.editing.f_2
import io.flutter.plugin.editing.i_2
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Security
import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.NoSuchPaddingException
import jsonstream.JsonTokenReader
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import licensecheck.ServiceCheckCallback
import listeners.ListenerNotifier
import location.LocationCallbackAdapter
import menu.MenuCallback
import menu.MenuModel
import network.BodyReader
import network.ClientBuilder
import network.ContentType
import network.HttpCall
import network.HttpCallback
import network.HttpClient
import network.HttpResponse
import network.RequestPayloads
import network.ResponseContent
import providers.InstanceHolder
import quirks.QuirkSet
import rest.BodyConverter
import rest.MethodInvocation
import rest.ResponseFuture
import rest.RestCall
import rest.RestCallback
import rest.RestResponse
import results.ActivityResultHandler
import app.syvolor.SyvolorSdkFlutterPlugin
import storage.EventStoreHelper
import textinput.InputConfiguration
import textinput.TextEditState
import textsupport.DefaultCharsets
import typetokens.TypeHandle
import video.RecordingOutput
import video.VideoRecorder
import visitors.Database
import visitors.Record
import visitors.RecordScope
import visitors.RecordStore
import visitors.ValueType
import widget.MenuItemCallback
import meldelia.MeldeliaLiteSDKBridge
import zeeloconfig.ServiceConfigType
import zeelolicense.LicenseRequestType

/**
 * The kind value picks which branch each overridden callback runs, and delegate must be of the
 * type that branch casts it to. A mismatched pair builds fine and only fails with
 * ClassCastException when that callback first runs.
 */
class PluginBridge(val kind: Int, val delegate: Any?) :
        CompleterAttachment, ActivityResultHandler, ListenerNotifier, com.google.gson.internal.m_2,
        CompletionCallback, EngineFactory, MeldeliaLocationZoneCallback, RestCallback, MenuItemCallback,
        MenuCallback, BodyConverter, ValueProvider, HttpCallback {

    /**
     * Kind 27 only logs the failure. Every other kind clears the signature flag and the focus POI,
     * but only when the holder has a listener.
     */
    override fun onFailure(call: HttpCall, e: IOException) {
        when (kind) {
            27 -> {
                Log.e("MeldeliaLiteSDKBridge", "getInfo error===>" + e.message)
                return
            }
            else -> {
                if (((delegate as ValueHolder).listener as MeldeliaMapSDK.do_?) != null) {
                    MeldeliaMapSDK.isSignaturePass = false
                    MeldeliaMapSDK.focusPoi = null
                }
                return
            }
        }
    }

    /**
     * Kind 27 parses an encrypted coordinate config. Any exception thrown while reading, parsing
     * or decrypting is swallowed, so a bad body changes nothing and reports nothing.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        when (kind) {
            27 -> {
                val bridge = delegate as MeldeliaLiteSDKBridge
                if (response.isSuccessful) {
                    try {
                        val body = response.body.string()
                        val config = com.google.gson.j_2()
                                .b(CoordinateEncryptedConfig::class.java, body) as CoordinateEncryptedConfig?
                        if (config != null && config.errorCode == 0) {
                            val decrypted = Decryptor.decrypt(config.result, bridge.decryptKey as String)
                            // Only whether decryption produced a value is logged, never the
                            // decrypted text.
                            Log.i("MeldeliaLiteSDKBridge", "decryptedJson received===>" + (decrypted != null))
                            if (decrypted != null) {
                                try {
                                    val serviceConfig = com.google.gson.j_2()
                                            .c(decrypted.trim(), TypeHandle.get(ServiceConfigType().type)) as ServiceConfig?
                                    if (serviceConfig != null && serviceConfig.alriRexVo != null) {
                                        serviceConfig.alriRexVo.key
                                        serviceConfig.alriRexVo.secret
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                return
            }
            else -> {
                if (response.isSuccessful) {
                    val body = response.body.string()
                    // Gson reads untyped JSON numbers as Double, hence the cast before toInt. A
                    // missing or non-numeric errorCode throws out of this callback, because this
                    // branch has no catch, unlike kind 27.
                    val map = ((delegate as ValueHolder).extra as com.google.gson.j_2).b(Any::class.java, body) as Map<*, *>
                    val errorCode = (map["errorCode"] as Double).toInt()
                    // A missing result counts as false, so the check passes only when errorCode is
                    // 0 and result is true.
                    val result = if (map["result"] == null) false else (map["result"] as Boolean)
                    if (errorCode == 0 && result) {
                        if ((delegate.listener as MeldeliaMapSDK.do_?) != null) {
                            MeldeliaMapSDK.isSignaturePass = true
                            MeldeliaMapSDK.focusPoi = null
                            val holder = delegate
                            synchronized(holder) {
                                // Follow-up request: check which services the licence covers
                                val url = (holder.url as String) + "api/meldelia-api/license/check/service"
                                val builder = ClientBuilder()
                                val unit = TimeUnit.SECONDS
                                builder.setConnectTimeout(60L)
                                builder.setReadTimeout(60L)
                                builder.configure()
                                builder.retryOnFailure = true
                                val client = HttpClient(builder)
                                val params = HashMap<String, Any?>()
                                val codes = arrayOf(holder.code as String)
                                params["apiKey"] = holder.key as String
                                // serviceCode is sent as a one-element array holding holder.code.
                                params["serviceCode"] = codes
                                val json = (holder.extra as com.google.gson.j_2).h(params, LicenseRequestType().type)
                                val pattern = ContentType.PATTERN
                                val payload = RequestPayloads.create(MediaTypes.parse("application/json; charset=utf-8"), json)
                                val requestBuilder = RequestBuilder(1)
                                requestBuilder.post(payload)
                                requestBuilder.url(url)
                                val request = ValueHolder(requestBuilder)
                                // The licence check finishes in ServiceCheckCallback, after this
                                // callback has already returned.
                                ClientCall(client, request).enqueue(ServiceCheckCallback(holder))
                            }
                        }
                    } else if ((delegate.listener as MeldeliaMapSDK.do_?) != null) {
                        MeldeliaMapSDK.isSignaturePass = false
                        MeldeliaMapSDK.focusPoi = null
                    }
                } else if (((delegate as ValueHolder).listener as MeldeliaMapSDK.do_?) != null) {
                    MeldeliaMapSDK.isSignaturePass = false
                    MeldeliaMapSDK.focusPoi = null
                }
                return
            }
        }
    }

    constructor(database: Database) : this(5, RecordStore(database, "visitors", false, null, null))

    constructor(context: Context) : this(20, EventLogger(context, null))

    /**
     * Kind 21 fails a future; every other kind resumes a suspended coroutine, which must be
     * resumed exactly once per call.
     */
    override fun onFailure(call: RestCall, t: Throwable) {
        when (kind) {
            21 -> {
                (delegate as ResponseFuture).completeExceptionally(t)
                return
            }
            else -> {
                (delegate as SuspendedCall).resumeWithException(t)
                return
            }
        }
    }

    constructor(context: Context, name: String?) : this(20, EventLogger(context, name))

    constructor(gson: com.google.gson.j_2, adapter: z_2) : this(25, adapter)

    constructor(outputOptions: RecordingOutput) : this(13, outputOptions)

    /**
     * Kind 18 gets the FlagSet that setFlag needs; any other kind gets an AtomicInteger starting
     * at 0.
     */
    constructor(kind: Int) : this(
            kind,
            when (kind) {
                18 -> FlagSet()
                else -> AtomicInteger(0)
            }
    )

    /**
     * The delegate is null when the quirk set has no IncorrectJpegMetadataQuirk.
     */
    constructor(quirks: QuirkSet) : this(4, quirks.find(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?)

    /**
     * Responses that are not successful become HttpStatusException in both branches.
     */
    override fun onResponse(call: RestCall, response: RestResponse) {
        when (kind) {
            21 -> {
                val raw = response.raw
                val future = delegate as ResponseFuture
                if (raw.isSuccessful) {
                    future.complete(response.body)
                } else {
                    future.completeExceptionally(HttpStatusException(response))
                }
                return
            }
            else -> {
                val raw = response.raw
                val continuation = delegate as SuspendedCall
                if (raw.isSuccessful) {
                    val body = response.body
                    // A success with a null body is an error here because the method declared a
                    // non-null body type. The request must carry a MethodInvocation tag, or the
                    // non-null assertion throws instead.
                    if (body == null) {
                        val request = call.request()
                        val invocation = MethodInvocation::class.java
                                .cast((request.extra as Map<*, *>)[MethodInvocation::class])!!
                        val method = invocation.method
                        val declaringClass = method.declaringClass
                        val message = "Response from " + declaringClass.name + "." + method.name +
                                " was null but response body type was declared as non-null"
                        continuation.resumeWithException(KotlinNullPointerException(message))
                    } else {
                        continuation.resume(body)
                    }
                } else {
                    continuation.resumeWithException(HttpStatusException(response))
                }
                return
            }
        }
    }

    /**
     * Passing false never removes an id that was already added.
     */
    fun setFlag(id: Int, enabled: Boolean) {
        val flags = delegate as FlagSet
        if (enabled) {
            flags.add(id)
        }
    }

    /**
     * A null delegate throws AssertionError, which is not a RuntimeException and so escapes the
     * catch. Any RuntimeException, such as a file with no parent directory, returns
     * Long.MAX_VALUE, which treats space as unlimited instead of failing.
     */
    fun availableBytes(): Long {
        val options = delegate as RecordingOutput?
        try {
            if (options == null) {
                throw AssertionError("Unknown OutputOptions: $options")
            }
            val parentFile = options.fileOptions.file.parentFile!!
            val path = parentFile.path
            return StatFs(path).availableBytes
        } catch (e: RuntimeException) {
            com.google.android.gms.internal.auth.i_2.z("OutputStorageImpl", "Fail to access the available bytes.", e)
            return Long.MAX_VALUE
        }
    }

    /**
     * A recording must be in progress. The finalize code depends on whether a source error was
     * recorded.
     */
    override fun onError(e: Throwable) {
        val recorder = delegate as VideoRecorder
        Checks.checkState("In-progress recording shouldn't be null", recorder.inProgressRecording != null)
        recorder.inProgressRecording!!
        com.google.android.gms.internal.auth.i_2.g("Recorder", "Encodings end with error: $e")
        recorder.finalizeRecording(if (recorder.sourceError == null) 8 else 6)
    }

    /**
     * Events are dropped, not queued, while the gate is disabled.
     */
    fun logEvent(parameters: Bundle?, eventName: String?) {
        val state = GateState.INSTANCE
        if (AnalyticsGate.isEnabled()) {
            (delegate as EventLogger).logEvent(parameters, eventName)
        }
    }

    /**
     * If the overflow menu is showing, a panel close is reported. Otherwise an open is reported,
     * but only when onPreparePanel accepts the menu.
     */
    override fun onMenuModeChange(menu: MenuModel) {
        when (kind) {
            24 -> {
                val host = delegate as ToolbarActionHost
                val showing = host.decorToolbar.toolbar.isOverflowMenuShowing()
                val callback = host.windowCallback
                if (showing) {
                    callback.onPanelClosed(108, menu)
                } else if (callback.onPreparePanel(0, null, menu)) {
                    callback.onMenuOpened(108, menu)
                }
                return
            }
            else -> {
                val toolbar = delegate as Toolbar
                val presenter = toolbar.a_3.t
                // Menu listeners run only when no presenter exists or its overflow menu is hidden.
                // The toolbar callback is forwarded in every case.
                if (presenter == null || !presenter.isOverflowMenuShowing()) {
                    // The listener list is copy-on-write, so listeners added or removed during the
                    // loop do not disturb it.
                    for (listener in toolbar.G.b as CopyOnWriteArrayList<MenuListener>) {
                        (listener as J_2).a.t()
                    }
                }
                val callback = toolbar.O
                if (callback != null) {
                    callback.onMenuModeChange(menu)
                }
                return
            }
        }
    }

    /**
     * Keys and values come from the same map in its iteration order, so permissions[i] pairs with
     * results[i]. A grant maps to 0 and a denial to -1. Results are matched to requests first in,
     * first out: the oldest pending request is taken. If no request is pending, or its fragment is
     * gone, the result is logged and dropped.
     */
    override fun onResult(result: Any?) {
        val grants = result as Map<*, *>
        @Suppress("UNCHECKED_CAST")
        val permissions = (grants.keys as Collection<String>).toTypedArray()
        val values = ArrayList(grants.values)
        val results = IntArray(values.size)
        for (i in 0 until values.size) {
            results[i] = if (values[i] as Boolean) 0 else -1
        }
        val manager: S_2 = delegate as T_2
        val info = manager.F.pollFirst() as N_2?
        if (info == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
            return
        }
        val who = info.a
        val fragment = manager.c.I(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            return
        }
        fragment.I(info.b, permissions, results)
    }

    /**
     * Each call builds a new helper with the fixed database name and the current schema version.
     */
    override fun get(): Any {
        val context = (delegate as InstanceHolder).instance as Context
        val version = EventStoreHelper.SCHEMA_VERSION
        return EventStoreHelper(context, "com.google.android.datatransport.events", version)
    }

    /**
     * The reader is cached on the content so later reads reuse the same decoder. Its charset comes
     * from the content type, or UTF-8 when that is absent or names no charset.
     */
    override fun convert(value: Any?): Any? {
        val content = value as ResponseContent
        var reader = content.reader
        if (reader == null) {
            val source = content.source()
            val contentType = content.contentType()
            val charset = (if (contentType != null) ContentType.charsetOf(contentType) else null)
                    ?: DefaultCharsets.UTF_8
            reader = BodyReader(source, charset)
            content.reader = reader
        }
        val jsonReader = JsonTokenReader(reader)
        jsonReader.strictness = 2
        try {
            val result = (delegate as z_2).b(jsonReader)
            // 10 marks the end of the document
            if (jsonReader.peekToken() != 10) {
                throw com.google.gson.n("JSON document was not fully consumed.")
            }
            return result
        } finally {
            // The content is closed whether parsing succeeds or throws.
            content.close()
        }
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        when (kind) {
            24 -> return false
            else -> {
                val callback = (delegate as Toolbar).O
                return false
            }
        }
    }

    /**
     * Visitors are stored as strings in the default scope, and the key may be null.
     */
    fun putVisitor(key: String?, visitorId: String) {
        val record = Record(key, visitorId, RecordScope.DEFAULT, null, ValueType.STRING)
        (delegate as RecordStore).insert(record)
    }

    override fun notifyListener(listener: Any?) {
        (listener as LocationCallbackAdapter).onLocationResult(delegate as LocationResult?)
    }

    /**
     * Autofill fields are keyed by the hashCode of their unique id, so two ids with the same
     * hashCode overwrite each other. Without a fields list, the configuration itself is registered
     * under its own autofill id.
     */
    fun setTextInputClient(clientId: Int, configuration: InputConfiguration) {
        val plugin = delegate as i_2
        plugin.d()
        plugin.f = configuration
        plugin.e = TargetSpec(2, clientId, 5)
        plugin.h.e(plugin)
        val autofill = configuration.autofill
        val view = plugin.a
        plugin.h = f_2(if (autofill != null) autofill.d as TextEditState? else null, view)
        if (autofill == null) {
            plugin.g = null
        } else {
            val array = SparseArray<InputConfiguration>()
            plugin.g = array
            val fields = configuration.fields
            if (fields == null) {
                array.put((autofill.b_3 as String).hashCode(), configuration)
            } else {
                for (field in fields) {
                    val fieldAutofill = field.autofill
                    if (fieldAutofill != null) {
                        val registered = plugin.g
                        val uniqueId = fieldAutofill.b_3 as String
                        registered.put(uniqueId.hashCode(), field)
                        val hashCode = uniqueId.hashCode()
                        val autofillValue = AutofillValue.forText((fieldAutofill.d as TextEditState).text)
                        plugin.c.notifyValueChanged(view, hashCode, autofillValue)
                    }
                }
            }
        }
        // This makes the next setEditingState restart input and then clear the flag.
        plugin.i = true
        if (plugin.e.kind == 3) {
            plugin.p = false
        }
        // This drops the editable rect of the previous client until a new size and transform
        // arrive.
        plugin.m = null
        plugin.h.a(plugin)
    }

    /**
     * Entries 12, 13 and 15 are the x translation, y translation and w of a 4x4 matrix. The bounds
     * start at the transformed origin and grow with the other three corners of the width by height
     * area.
     */
    fun setEditableSizeAndTransform(width: Double, height: Double, transform: DoubleArray) {
        val plugin = delegate as i_2
        // min x, max x, min y, max y of the transformed editable area
        val bounds = DoubleArray(4)
        val isAffine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0
        val translateX = transform[12]
        val scaleW = transform[15]
        bounds[1] = translateX / scaleW
        bounds[0] = bounds[1]
        bounds[3] = transform[13] / scaleW
        bounds[2] = bounds[3]
        val transformer = BoundsTransformer(isAffine, transform, bounds)
        transformer.accumulate(width, 0.0)
        transformer.accumulate(width, height)
        transformer.accumulate(0.0, height)
        val density = plugin.a.context.resources.displayMetrics.density
        val scale = density.toDouble()
        // The minimum edges are truncated and the maximum edges rounded up, so the pixel rect
        // covers the whole area. For example, x from 10.2 to 20.3 at density 2 gives a left of 20
        // and a right of 41.
        plugin.m = Rect(
                (bounds[0] * scale).toInt(),
                (bounds[2] * scale).toInt(),
                Math.ceil(bounds[1] * scale).toInt(),
                Math.ceil(bounds[3] * scale).toInt()
        )
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(algorithm: String): Any? {
        val names = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
        val providers = ArrayList<Provider>()
        for (i in 0 until 2) {
            val provider = Security.getProvider(names[i])
            if (provider != null) {
                providers.add(provider)
            }
        }
        val iterator = providers.iterator()
        var error: Exception? = null
        // Try the preferred providers first, then fall back to the default one
        while (true) {
            val hasNext = iterator.hasNext()
            val creator = delegate as EngineCreator
            if (!hasNext) {
                return creator.create(algorithm, null)
            }
            val provider = iterator.next()
            try {
                return creator.create(algorithm, provider)
            } catch (e: Exception) {
                if (error == null) {
                    error = e
                }
            }
        }
    }

    /**
     * A restart is skipped only when the previous composing region is non-empty and the new one
     * has the same length and the same characters. For example, "ab" composed at 3..5 followed by
     * "ab" at 0..2 causes no restart. If a restart is already pending, the comparison is skipped.
     */
    fun setEditingState(state: TextEditState) {
        val plugin = delegate as i_2
        val view = plugin.a
        if (!plugin.i) {
            val last = plugin.o
            if (last != null) {
                val start = last.composingStart
                if (start >= 0) {
                    val end = last.composingEnd
                    if (end > start) {
                        val length = end - start
                        val newEnd = state.composingEnd
                        val newStart = state.composingStart
                        // Restart input unless the composing text is unchanged
                        var restart = true
                        if (length == newEnd - newStart) {
                            var i = 0
                            while (true) {
                                if (i >= length) {
                                    restart = false
                                    break
                                }
                                // Both composing ranges must lie inside their texts, or this
                                // indexing throws.
                                if (last.text[i + start] != state.text[i + newStart]) {
                                    break
                                }
                                i++
                            }
                        }
                        plugin.i = restart
                    }
                }
            }
        }
        plugin.o = state
        plugin.h.f(state)
        if (plugin.i) {
            plugin.b.restartInput(view)
            plugin.i = false
        }
    }

    override fun onSuccess(result: Any?) {
        val encodings = result as List<*>?
        com.google.android.gms.internal.auth.i_2.g("Recorder", "Encodings end successfully.")
        val recorder = delegate as VideoRecorder
        recorder.finalizeRecording(recorder.stopError)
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

    override fun p(): Any {
        when (kind) {
            // Any creation failure is wrapped in a RuntimeException that names the type.
            9 -> {
                val type = delegate as Class<*>
                try {
                    return com.google.gson.internal.r_2.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                            "Unable to create instance of " + type +
                                    ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                            e
                    )
                }
            }
            else -> {
                // Only a parameterized EnumMap type whose key argument is a concrete class is
                // accepted, e.g. EnumMap<TimeUnit, String>. A wildcard or type-variable argument
                // throws.
                val type = delegate as Type
                if (type !is ParameterizedType) {
                    throw com.google.gson.n("Invalid EnumMap type: " + type.toString())
                }
                val argument = type.actualTypeArguments[0]
                if (argument !is Class<*>) {
                    throw com.google.gson.n("Invalid EnumMap type: " + type.toString())
                }
                // The key type parameter is erased; the map takes its keys from the given class
                @Suppress("UNCHECKED_CAST")
                return EnumMap<TimeUnit, Any?>(argument as Class<TimeUnit>)
            }
        }
    }

    /**
     * A completer can be attached only once; a second call fails the state check.
     */
    override fun attachCompleter(completer: FutureCompleter): Any {
        val chain = delegate as FutureChain
        Checks.checkState("The result can only set once!", chain.completer == null)
        chain.completer = completer
        return "FutureChain[$chain]"
    }

    companion object {
        // Capability 12 is internet access; transports: 0 cellular, 1 wifi, 2 bluetooth, 3 ethernet, 4 vpn, 5 wifi aware
        @JvmStatic
        fun connectionTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(12)) {
                if (capabilities.hasTransport(1) || capabilities.hasTransport(5)) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(3)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(4)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(0)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(2)) {
                    list.add("bluetooth")
                }
                if (list.isEmpty() && capabilities.hasCapability(12)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            list.add("none")
            return list
        }
    }
}
