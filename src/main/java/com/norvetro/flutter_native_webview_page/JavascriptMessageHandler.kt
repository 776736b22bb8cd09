package com.norvetro.flutter_native_webview_page

/** Receives the messages that a page posts to a [JavaScriptChannel]. */
interface JavascriptMessageHandler {
    fun onMessageReceived(message: String)
}
