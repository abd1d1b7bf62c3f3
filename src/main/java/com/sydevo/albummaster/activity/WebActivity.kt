/*
 * Shows a web page in a WebView under a titled header, with the url and title read from the launch
 * intent that start builds.
 */
package com.sydevo.albummaster.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.sydevo.albummaster.R

class WebActivity:ActivityBase {
    private var title: String? = null
    private var url: String? = null

    constructor() : super(R.layout.activity_web)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent?.getStringExtra("title")
        url = intent?.getStringExtra("url")
        findViewById<ImageView>(R.id.iv_edit_back).setOnClickListener { finish() }
        // JavaScript is switched on before the load so the page runs with it; when an extra is
        // missing its step is skipped, leaving the layout's header text or an empty web view.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        if (title != null) {
            findViewById<TextView>(R.id.iv_edit_save).text = title
        }
        if (url != null) {
            findViewById<WebView>(R.id.webview).loadUrl(url!!)
        }
    }

    companion object {
        /**
         * NEW_TASK lets callers pass a non-activity context; any failure to start, such as no
         * matching activity, is swallowed so the caller sees no error.
         */
        fun start(context: Context, url: String, title: String) {
            try {
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }
}
