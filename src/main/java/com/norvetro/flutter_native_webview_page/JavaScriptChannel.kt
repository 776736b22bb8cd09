package com.norvetro.flutter_native_webview_page

import android.os.Handler
import android.webkit.JavascriptInterface

/**
 * A JavaScript object named [name] in the page: its postMessage(String) hands the message to
 * [messageHandler] on [handler]'s thread (the page calls it on a WebView thread).
 */
class JavaScriptChannel(val name: String, private val handler: Handler, private val messageHandler: JavascriptMessageHandler) {
    @JavascriptInterface
    fun postMessage(message: String) {
        handler.post { messageHandler.onMessageReceived(message) }
    }
}
