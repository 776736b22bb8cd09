package com.norvetro.flutter_native_webview_page

import android.app.Activity

/** The base of the package's screens. */
open class RxAppCompatActivity : Activity()
