/*
 * A browser fragment that shows either the link field or the page, never both, and switches to the
 * page when a link opens.
 */
package com.galvivik.pro.arch.newApp

import android.os.Bundle
import android.view.View
import com.galvivik.pro.arch.browser.BaseBrowserFragment
import kotlinx.android.synthetic.main.fragment_browser.*

/** Page 1 is the link field; page 2 shows the page in the WebView. */
class NewBrowserFragment : BaseBrowserFragment() {
    var currentPage = 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "browser_state" argument picks the starting page; without arguments it is 1.
        currentPage = arguments?.getInt("browser_state", 1) ?: 1
        showPage()
    }

    override fun open(url: String) {
        currentPage = 2
        showPage()
        webView.loadUrl(url)
    }

    override fun downloadStarted() {
        super.downloadStarted()
        listener?.goToDownloads()
    }

    // On page 1 this is true. On page 2 it goes back in the WebView, and is true only when there
    // is no history left.
    fun canGoBack() = currentPage != 2 || goBackInWebView()

    private fun showPage() {
        linkBar.visibility = if (currentPage == 1) View.VISIBLE else View.GONE
        webView.visibility = if (currentPage == 2) View.VISIBLE else View.GONE
    }
}
