/*
 * Builds one Android WebView from a creation map and reports its page lifecycle as Rx streams.
 * Channels and the client are in place before the initial URL loads, so the first page already
 * sees the channels and its events reach the subjects. The other methods forward to the WebView.
 */
package com.norvetro.flutter_native_webview_page

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A WebView set up from a creation map: "settings" ("jsMode" 1 turns JavaScript on,
 * "debuggingEnabled"), "initialUrl" and "javascriptChannels" (a list of [JavaScriptChannel]).
 * Page starts, finishes and errors come out as Observables.
 */
class FlutterWebView(context: Context, params: Map<String, Any>) {
    private val webView = WebView(context)
    /**
     * PublishSubject passes each event only to observers subscribed at that moment and replays
     * nothing.
     */
    private val pageStarted = PublishSubject.create<String>()
    private val pageFinished = PublishSubject.create<String>()
    private val pageError = PublishSubject.create<FlutterWebError>()

    val view: View get() = webView
    val title: String? get() = webView.title

    init {
        // A missing settings map counts as empty, which leaves JavaScript and debugging off.
        val settings = params["settings"] as Map<*, *>? ?: emptyMap<String, Any>()
        // Only 1 turns JavaScript on; any other value, or none, leaves it off.
        webView.settings.javaScriptEnabled = settings["jsMode"] == 1
        // This switch is static, so it applies to every WebView in the app process, not just this
        // one.
        WebView.setWebContentsDebuggingEnabled(settings["debuggingEnabled"] == true)
        (params["javascriptChannels"] as List<*>?)?.forEach {
            // An item that is not a JavaScriptChannel, or a null item, makes this cast throw and
            // ends construction.
            val channel = it as JavaScriptChannel
            webView.addJavascriptInterface(channel, channel.name)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = pageStarted.onNext(url)

            override fun onPageFinished(view: WebView, url: String) = pageFinished.onNext(url)

            // Network failures and HTTP error responses share one stream; a negative code marks a
            // network failure, a positive one an HTTP status.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
                pageError.onNext(FlutterWebError(error.errorCode, request.url.toString()))

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) =
                pageError.onNext(FlutterWebError(response.statusCode, request.url.toString()))
        }
        (params["initialUrl"] as String?)?.let { webView.loadUrl(it) }
    }

    fun onPageStarted(): Observable<String> = pageStarted

    fun onPageFinished(): Observable<String> = pageFinished

    fun onPageError(): Observable<FlutterWebError> = pageError

    fun loadUrl(url: String, headers: Map<String, String>) = webView.loadUrl(url, headers)

    fun reload() = webView.reload()

    fun evaluateJavaScript(script: String, callback: ValueCallback<String>) = webView.evaluateJavascript(script, callback)

    fun canGoBack() = webView.canGoBack()

    fun goBack() = webView.goBack()

    fun canGoForward() = webView.canGoForward()

    fun goForward() = webView.goForward()

    fun clearCache() = webView.clearCache(true)

    fun dispose() = webView.destroy()
}
