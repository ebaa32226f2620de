/*
 * A browser fragment that shows the link field and the page together, and can take a link from its
 * host before it has a view.
 */
package com.galvivik.pro.arch.browser

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.fragment_browser.*

class BrowserFragment : BaseBrowserFragment() {
    /** A link given before the view exists; it loads once the view does. */
    private var waitingUrl: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super, so the WebView is set up before the held link loads.
        waitingUrl?.let {
            waitingUrl = null
            loadPage(it)
        }
    }

    fun loadPage(url: String, fromOutside: Boolean = false) {
        if (view == null) {
            waitingUrl = url
            return
        }
        link.setText(url)
        webView.loadUrl(url)
    }

    override fun open(url: String) = loadPage(url)

    fun canGoBack() = goBackInWebView()
}
