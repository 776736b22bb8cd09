package com.norvetro.flutter_native_webview_page

/** A failed load: a WebViewClient ERROR_* code (negative) or an HTTP status, and the URL that failed. */
class FlutterWebError(val errorCode: Int, val failingUrl: String)
