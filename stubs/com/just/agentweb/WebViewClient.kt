// Stand-in for com.just.agentweb.WebViewClient (AgentWeb library): the android.webkit client it
// extends, set on the WebView by AgentWeb's builder.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
