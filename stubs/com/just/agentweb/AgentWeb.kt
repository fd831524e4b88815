// Stand-in for com.just.agentweb.AgentWeb (AgentWeb library): a thin layer over android.webkit.WebView.
// The builder puts the WebView (and an optional progress bar) into the parent and sets the clients;
// page JS is run with evaluateJavascript and bridge objects are added with addJavascriptInterface.
package com.just.agentweb

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

class AgentWeb private constructor(private val webView: WebView) {
    private val webCreator = WebCreator(webView)
    val jsInterfaceHolder = JsInterfaceHolder(webView)
    val jsAccessEntrace = JsAccessEntrace(webView)
    val urlLoader = UrlLoader(webView)

    fun getWebCreator(): WebCreator = webCreator

    /** Goes back in the page history; false when there is nothing to go back to. */
    fun back(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    class WebCreator(val webView: WebView)

    class JsInterfaceHolder(private val webView: WebView) {
        @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
        fun addJavaObject(name: String, obj: Any): JsInterfaceHolder {
            webView.addJavascriptInterface(obj, name)
            return this
        }
    }

    class JsAccessEntrace(private val webView: WebView) {
        /** Runs `method('p1','p2',...)` in the page; null arguments become empty strings. */
        fun quickCallJs(method: String, vararg params: String?) {
            val js = params.joinToString(",", "$method(", ")") { "'" + escape(it ?: "") + "'" }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                webView.evaluateJavascript(js, null)
            } else {
                webView.post { webView.evaluateJavascript(js, null) }
            }
        }

        private fun escape(s: String): String = buildString {
            for (c in s) {
                when (c) {
                    '\\' -> append("\\\\")
                    '\'' -> append("\\'")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\u2028' -> append("\\u2028")
                    '\u2029' -> append("\\u2029")
                    else -> append(c)
                }
            }
        }
    }

    class UrlLoader(private val webView: WebView) {
        fun loadUrl(url: String) = webView.loadUrl(url)
    }

    class AgentBuilder internal constructor(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var indicator = false
        private var webView: WebView? = null
        private var webViewClient: WebViewClient? = null
        private var webChromeClient: WebChromeClient? = null

        fun setAgentWebParent(parent: ViewGroup, lp: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            layoutParams = lp
        }

        fun useDefaultIndicator() = apply { indicator = true }
        fun setWebView(webView: WebView) = apply { this.webView = webView }
        fun setWebViewClient(client: WebViewClient) = apply { webViewClient = client }
        fun setWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        fun createAgentWeb(): PreAgentWeb {
            val web = webView ?: WebView(activity)
            val frame = FrameLayout(activity)
            frame.addView(web, FrameLayout.LayoutParams(-1, -1))
            val chrome = webChromeClient ?: WebChromeClient()
            if (indicator) {
                val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                bar.max = 100
                bar.visibility = View.GONE
                val height = (3 * activity.resources.displayMetrics.density).toInt()
                frame.addView(bar, FrameLayout.LayoutParams(-1, height, Gravity.TOP))
                chrome.indicator = bar
            }
            webViewClient?.let { web.webViewClient = it }
            web.webChromeClient = chrome
            requireNotNull(parent) { "setAgentWebParent was not called" }
                .addView(frame, layoutParams ?: ViewGroup.LayoutParams(-1, -1))
            return PreAgentWeb(AgentWeb(web))
        }
    }

    class PreAgentWeb internal constructor(private val agentWeb: AgentWeb) {
        /**
         * Here ready() only returns itself, so the WebView keeps the android.webkit defaults, such
         * as JavaScript turned off. In AgentWeb, ready() applies its default web settings, which
         * turn JavaScript on, and go() runs ready() first if it has not been called.
         */
        fun ready(): PreAgentWeb = this

        fun go(url: String?): AgentWeb {
            if (!url.isNullOrEmpty()) agentWeb.urlLoader.loadUrl(url)
            return agentWeb
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): AgentBuilder = AgentBuilder(activity)
    }
}
