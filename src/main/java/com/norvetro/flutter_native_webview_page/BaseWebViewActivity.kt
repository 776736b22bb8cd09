/*
 * Shows a FlutterWebView full screen under a transparent toolbar with back, forward, share and
 * home buttons, and turns messages from the page into native actions. onCreate lays out the
 * toolbar under the status bar, reads the required URL extra and builds the web view in
 * configureWebView. configureWebView subscribes to page-finished and page-error events; the
 * subscriptions go into disposer, which onDestroy releases. After each page finishes, injected
 * script routes window.postMessage to the "Royale" channel, whose handler parses JSON of the form
 * {"type", "payload"} and then dials, mails, opens links, starts the POI map activity or recolours
 * buttons. flutterWebView is lateinit, so onNewIntent, onDestroy and every click listener need
 * configureWebView to have run first.
 */
package com.norvetro.flutter_native_webview_page

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import org.json.JSONObject

class BaseWebViewActivity : RxAppCompatActivity() {
    companion object {
        const val TAG = "BaseWebViewActivity"

        private const val ARG_URL = "ARG_URL"
        private const val ARG_LANGUAGE = "ARG_LANGUAGE"
        private const val ARG_POIEXTERNALID = "ARG_POIEXTERNALID"

        /**
         * With CLEAR_TOP plus SINGLE_TOP, an instance already in the task has the activities above
         * it cleared and gets the intent in onNewIntent instead of being recreated. language
         * defaults to "en" and is later read by setErrorTip.
         */
        fun startActivitySingleTask(context: Context, url: Uri, language: String = "en") {
            context.startActivity(Intent(context, BaseWebViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(ARG_URL, url)
                putExtra(ARG_LANGUAGE, language)
            });
        }

        /**
         * Adds no launch flags, so unlike startActivitySingleTask it asks for no reuse of an
         * existing instance.
         */
        fun startActivity(context: Context, url: Uri, language: String = "en") {
            context.startActivity(Intent(context, BaseWebViewActivity::class.java).apply {
                putExtra(ARG_URL, url)
                putExtra(ARG_LANGUAGE, language)
            });
        }

        /**
         * The map activity is looked up by name through reflection, so this class has no
         * compile-time reference to it; if the class is absent, ClassNotFoundException is only
         * logged and nothing starts.
         */
        fun startNavigationPoiMapActivity(context: Context, poiExternalIds: ArrayList<String>) {
            try {
                val clazz = Class.forName("com.norvetro.indoor.map.flutter_plugin_indoor_map.NavigationPoiMapActivity");
                val intent = Intent(context, clazz)
                intent.putStringArrayListExtra(ARG_POIEXTERNALID, poiExternalIds)
                context.startActivity(intent);
            } catch (e: ClassNotFoundException) {
                Log.e(TAG, "startNavigationPoiMapActivity fail!", e)
            }
        }

        /**
         * ARGB ints used with setTint; 0xffffffff is a Long literal in Kotlin, and toInt() wraps
         * it to -1, which is opaque white. The disabled colour has alpha 0x28 and is drawn mostly
         * transparent.
         */
        private const val defaultBtnEnabledColor = 0xffffffff.toInt()
        private const val defaultBtnDisabledColor = 0x28ebebf5
    }

    private lateinit var flutterWebView: FlutterWebView //declare to init on onCreate function
    /**
     * Holds the page-event subscriptions made in configureWebView until onDestroy.
     */
    private val disposer = CompositeDisposable()
    /**
     * Each view is resolved on first use, which must come after setContentView; requireViewById
     * throws if the id is missing from the layout.
     */
    private val tool_bar by lazy { requireViewById<View>(R.id.tool_bar) }
    private val error_page by lazy { requireViewById<View>(R.id.error_page) }
    private val btn_retry by lazy { requireViewById<View>(R.id.btn_retry) }
    private val webview_container by lazy { requireViewById<ViewGroup>(R.id.webview_container) }
    private val btn_goBack by lazy { requireViewById<ImageView>(R.id.btn_goBack) }
    private val btn_goForward by lazy { requireViewById<ImageView>(R.id.btn_goForward) }
    private val btn_share by lazy { requireViewById<ImageView>(R.id.btn_share) }
    private val btn_home by lazy { requireViewById<ImageView>(R.id.btn_home) }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the subscriptions ends page callbacks that touch views of this destroyed
        // activity.
        flutterWebView.dispose()
        disposer.dispose()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Only the URL is taken from the new intent; getIntent() still returns the launching
        // intent, so setErrorTip keeps the language from creation. A null intent or missing extra
        // loads nothing.
        val url = intent?.getParcelableExtra<android.net.Uri?>(ARG_URL)

        if (url != null)
            flutterWebView.loadUrl(url.toString() , mapOf())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_webview)

        configureStatusBarForFullscreenFlutterExperience()

        // The retry listener set here reads flutterWebView only when clicked, which happens after
        // configureWebView below has assigned it.
        configureToolBar()

        // Both start helpers always put this extra; any other launch without it throws here.
        val url = intent.getParcelableExtra<android.net.Uri>(ARG_URL)!!
        configureWebView(url)
    }

    private fun configureStatusBarForFullscreenFlutterExperience() {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect;
        // 0x01000000 is black with alpha 1, nearly transparent. The two layout flags let content
        // draw beneath the status bar. Below Lollipop nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = 0x01000000
            }
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    private fun configureToolBar() {
        // Example: a 168 px toolbar and a 72 px status bar give 240 px, so the bar's background
        // covers the status bar area. The new LayoutParams replace the layout's own, and margins
        // are zeroed.
        val toolBarLayoutParams = tool_bar.layoutParams
        // Extend the tool bar below the status bar
        val layoutParams =
            LinearLayout.LayoutParams(toolBarLayoutParams.width, toolBarLayoutParams.height + getStatusBarHeight())
        layoutParams.setMargins(0,0,0,0)
        tool_bar.layoutParams = layoutParams

        tool_bar.setBackgroundColor(Color.TRANSPARENT)

        // Hidden at start; onPageError shows it and onPageFinished hides it again when no error
        // was flagged.
        error_page.visibility = View.GONE
        btn_retry.setOnClickListener {
            flutterWebView.reload()

        }
    }

    private fun configureWebView(url: Uri) {
        // Creation arguments handed to FlutterWebView: progress tracking and debugging on, no
        // navigation delegate, the initial URL and the single "Royale" channel.
        val argsMap = HashMap<String, Any>()
        run {
            val settings = HashMap<String, Any>()
            argsMap["settings"] = settings
            settings["hasNavigationDelegate"] = false
            settings["hasProgressTracking"] = true
            settings["jsMode"] = 1
            settings["debuggingEnabled"] = true
            argsMap["initialUrl"] = url.toString()
            argsMap["javascriptChannels"] = createJavaScriptChannel()
        }
        flutterWebView = FlutterWebView(this, argsMap.toMap())

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT)
        flutterWebView.view.layoutParams = layoutParams
        webview_container.addView(flutterWebView.view)

        // Set by onPageError and consumed by the next onPageFinished, which then leaves the error
        // page and coloured toolbar showing for that one load before resetting the flag.
        var detectErrorPage = false;
        flutterWebView.onPageStarted().subscribeBy {
        }.addTo(disposer)

        // Runs after every finished page because each new document has a fresh window; the comma
        // expression keeps the old function as originalPostMessage and forwards String(data) to
        // the channel. The result is ignored.
        flutterWebView.onPageFinished().subscribeBy {
            // Route window.postMessage to the "Royale" JavaScript channel
            flutterWebView.evaluateJavaScript("""(
    window.originalPostMessage = window.postMessage,
    window.postMessage = function(data) {
        window.Royale.postMessage(String(data));
    }
)    """, ValueCallback { })

            // On a normal load, buttons are re-tinted because back and forward history may have
            // changed, and any colours set by a "btnColor" message are replaced with the defaults.
            if(!detectErrorPage) {
                setBtnColor(defaultBtnEnabledColor, defaultBtnDisabledColor)
                tool_bar.setBackgroundColor(Color.TRANSPARENT)
                error_page.visibility = View.GONE
            }
            detectErrorPage = false
        }.addTo(disposer)

        flutterWebView.onPageError().subscribeBy {
            if(url.toString() == it.failingUrl) {
                detectErrorPage = true
                setBtnColor(defaultBtnEnabledColor, defaultBtnDisabledColor)
                tool_bar.setBackgroundColor(Color.parseColor("#FFBF9A5E"))
                error_page.visibility = View.VISIBLE
                setErrorTip(it)
            }
        }.addTo(disposer)

        // With no history the back button closes the activity.
        btn_goBack.setOnClickListener {
            if (flutterWebView.canGoBack()) {
                flutterWebView.clearCache()
                flutterWebView.goBack()
            } else {
                finish()
            }
        }

        btn_goForward.setOnClickListener {
            flutterWebView.clearCache()
            flutterWebView.goForward()
        }

        btn_share.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "${flutterWebView.title ?: ""}\n" +
                    "https://${url.host}/download?return_url=${Base64.encodeToString(Uri.encode(url.toString()).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}"
            )
            sendIntent.type = "text/plain"
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        btn_home.setOnClickListener {
            if (!isFinishing)
                finish()
        }
    }

    /**
     * Expects JSON like {"type":"app.phone","payload":{"phone":"..."}}.
     */
    private fun createJavaScriptChannel(): List<JavaScriptChannel> {
        return listOf(JavaScriptChannel(
            "Royale", Handler(Looper.getMainLooper()),
            object : JavascriptMessageHandler{
                override fun onMessageReceived(message: String) {
                    // Any failure below, from JSON parsing to startActivity, lands in the catch
                    // and is only logged, so a bad message is dropped.
                    try {
                        android.util.Log.i(TAG, "message = ${message}")
                        // A cheap substring check before parsing; it is only a hint, so plain text
                        // such as "typed payloads" passes and then fails in JSONObject, which the
                        // catch logs.
                        if (!(message.contains("type") && message.contains("payload")))
                            return;

                        val jsonObject = JSONObject(message)
                        val messageType = jsonObject.getString("type")
                        if (TextUtils.isEmpty(messageType))
                            return;

                        // payload must be a JSON object for every type, even ones ignored below;
                        // otherwise getJSONObject throws.
                        val payload = jsonObject.getJSONObject("payload")
                        // Trimming lets " app.phone " match; unknown types do nothing.
                        when (messageType.trim()) {
                            "navigation.poi" -> {
                                // Only the two navigation types check isFinishing; the phone, mail
                                // and open actions start regardless.
                                if (!isFinishing) {
                                    val targetLocation =
                                        arrayListOf(payload.getString("poi"))

                                    startNavigationPoiMapActivity(
                                        this@BaseWebViewActivity,
                                        targetLocation
                                    );
                                }
                            }
                            "navigation.pois" -> {
                                if (!isFinishing) {
                                    // Each element is read with getString; an empty array still
                                    // starts the map activity with an empty list.
                                    val jsonArr = payload.getJSONArray("pois")
                                    val targetLocations =
                                        ArrayList<String>()
                                    for (i in 0 until jsonArr.length())
                                        targetLocations.add(jsonArr.getString(i))
                                    startNavigationPoiMapActivity(
                                        this@BaseWebViewActivity,
                                        targetLocations
                                    );
                                }
                            }
                            "app.phone" -> {
                                val intent = Intent().apply {
                                    action = Intent.ACTION_DIAL
                                    // The phone string is appended without encoding; ACTION_DIAL
                                    // opens the dialer without placing the call.
                                    data = Uri.parse("tel:${payload.getString("phone")}")
                                }
                                startActivity(intent);
                            }
                            "app.mailto" -> {
                                val intent = Intent().apply {
                                    action = Intent.ACTION_SEND
                                    setDataAndType(Uri.parse("mailto:${payload.getString("email")}"), "text/plain")
                                    putExtra(Intent.EXTRA_EMAIL, arrayOf(payload.getString("email")));
                                    putExtra(Intent.EXTRA_TEXT, "");
                                }
                                startActivity(Intent.createChooser(intent, null));
                            }
                            "app.open" -> {
                                val intent = Intent().apply {
                                    action = Intent.ACTION_VIEW
                                    data = Uri.parse(payload.getString("url"))
                                    addCategory(Intent.CATEGORY_DEFAULT);
                                    addCategory(Intent.CATEGORY_BROWSABLE);
                                }
                                startActivity(Intent.createChooser(intent, null));
                            }
                            "btnColor" -> {
                                // Accepts "0x" or "#" prefixes, in any letter case, so
                                // "0xFF336699" becomes "#FF336699"; parseColor then needs #RRGGBB
                                // or #AARRGGBB and throws otherwise.
                                val enabledColor = Color.parseColor(payload.getString("enabledColor").replace("0x", "#", true))
                                val disabledColor = Color.parseColor(payload.getString("disabledColor").replace("0x", "#", true))
                                // These colours last only until the next onPageFinished or
                                // onPageError, which re-tint with the defaults.
                                setBtnColor(enabledColor, disabledColor)
                            }
                            else -> {
                                //Ignore
                            }
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "postMessage Error :", e)
                    }
                }
            }
        )
        )
    }

    private fun setErrorTip(it: FlutterWebError) {
        // Throws if the language extra is absent; the start helpers default it to "en".
        val lang: String = intent.getStringExtra(ARG_LANGUAGE)!!
        val errorCode = it.errorCode
        val txtErrorTip = requireViewById<TextView>(R.id.txt_error_tip)
        val btnRetry = requireViewById<TextView>(R.id.btn_retry)
        // -2: host lookup failed, 404: page not found
        when(lang){
            "tc"->{
                // Codes -2 and 404 choose the connection message and any other code the busy
                // message; e.g. 500 with "sc" shows the busy text. "ko" keeps an English retry
                // label, and unknown languages fall back to the "en" texts.
                if (errorCode == -2 || errorCode == 404)
                    txtErrorTip.text = "網絡連接失敗，請檢查你的網絡設置"
                else
                    txtErrorTip.text = "服務器繁忙，請稍後再試"
                btnRetry.text = "重試"
            }
            "sc"->{
                if (errorCode == -2 || errorCode == 404)
                    txtErrorTip.text = "网络连接失败，请检查您的网络设置"
                else
                    txtErrorTip.text = "服务器繁忙，请稍后再试"
                btnRetry.text = "重试"
            }
            "ko" ->{
                if (errorCode == -2 || errorCode == 404)
                    txtErrorTip.text = "연결하지 못했습니다. 네트워크 설정을 확인하십시오."
                else
                    txtErrorTip.text = "시스템 이용자가 많습니다. 잠시 후 다시 시도해주십시오"
                btnRetry.text = "Retry"
            }
            "en"->{
                if (errorCode == -2 || errorCode == 404)
                    txtErrorTip.text = "Connection failed. Please check your network settings"
                else
                    txtErrorTip.text = "System is busy, please try again later"
                btnRetry.text = "Retry"
            }
            else->{
                if (errorCode == -2 || errorCode == 404)
                    txtErrorTip.text = "Connection failed. Please check your network settings"
                else
                    txtErrorTip.text = "System is busy, please try again later"
                btnRetry.text = "Retry"
            }
        }
    }

    /**
     * Below Lollipop nothing is tinted. The back arrow gets enabledColor in both branches,
     * matching its click handler, which finishes when there is no history; only the forward arrow
     * uses disabledColor.
     */
    private fun setBtnColor(@ColorInt enabledColor: Int, @ColorInt disabledColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (flutterWebView.canGoBack()) {
                val backDrawable = resources.getDrawable(R.drawable.ic_arrow_left, theme)
                backDrawable.setTint(enabledColor)
                btn_goBack.setImageDrawable(backDrawable)
            }
            if (!flutterWebView.canGoBack()) {
                val backDrawable = resources.getDrawable(R.drawable.ic_arrow_left, theme)
                backDrawable.setTint(enabledColor)
                btn_goBack.setImageDrawable(backDrawable)
            }

            if (flutterWebView.canGoForward()) {
                val forwardDrawable = resources.getDrawable(R.drawable.ic_arrow_right, theme)
                forwardDrawable.setTint(enabledColor)
                btn_goForward.setImageDrawable(forwardDrawable)
            }
            if (!flutterWebView.canGoForward()) {
                val forwardDrawable = resources.getDrawable(R.drawable.ic_arrow_right, theme)
                forwardDrawable.setTint(disabledColor)
                btn_goForward.setImageDrawable(forwardDrawable)
            }

            val shareDrawable = resources.getDrawable(R.drawable.ic_share, theme)
            shareDrawable.setTint(enabledColor)
            btn_share.setImageDrawable(shareDrawable)

            val homeDrawable = resources.getDrawable(R.drawable.ic_home, theme)
            homeDrawable.setTint(enabledColor)
            btn_home.setImageDrawable(homeDrawable)
        }
    }

    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimension by name; when it is not found, 0 is returned and the
        // toolbar keeps its layout height.
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0)
            resources.getDimensionPixelSize(resId)
        else
            0
    }

    private fun getToolBarHeight(): Int {
        val array = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
        // The fallback 56 is in pixels, not dp; the TypedArray must be recycled after reading.
        val actionBarHeight = array.getDimensionPixelSize(0, 56)
        array.recycle()
        return actionBarHeight
    }
}
