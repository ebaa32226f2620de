/*
 * Hosts a WebView with JavaScript enabled, a link field and a Go button, and passes every download
 * a page starts to DownloadHelper. Without the permission, the download is held in waitingDownload
 * and the host is asked to check the permission; the host then sets permissionGranted and calls
 * bind(). Subclasses decide how a link opens and what follows a started download.
 */
package com.galvivik.pro.arch.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.galvivik.pro.R
import com.galvivik.pro.arch.newApp.BrowserFragmentListener
import com.galvivik.pro.helper.DownloadHelper
import kotlinx.android.synthetic.main.fragment_browser.*
import org.koin.android.ext.android.inject

/**
 * What BrowserFragment and NewBrowserFragment share: a link field with Go over a WebView, and the
 * downloads that a page starts, which wait for the permission until bind().
 */
abstract class BaseBrowserFragment : Fragment() {
    var listener: BrowserFragmentListener? = null
    /**
     * Set by the host, and read only when a page starts a download.
     */
    var permissionGranted = false
    private val downloadHelper: DownloadHelper by inject()
    /**
     * The one held download, as a URL and file name; a second download before bind() replaces it.
     */
    private var waitingDownload: Pair<String, String>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the activity does not implement the interface, and every listener call
        // then does nothing.
        listener = context as? BrowserFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            download(url, URLUtil.guessFileName(url, contentDisposition, mimeType))
        }
        go.setOnClickListener {
            val text = link.text.toString().trim()
            if (text.isEmpty()) Toast.makeText(requireContext(), R.string.empty_link, Toast.LENGTH_SHORT).show()
            else open(URLUtil.guessUrl(text))
        }
    }

    /** Loads a link typed in the field. */
    protected abstract fun open(url: String)

    /** Runs after a download has started. */
    protected open fun downloadStarted() {
        listener?.showBadge()
    }

    /** Goes back in the page history; false when it did, true when there is nothing to go back to. */
    protected fun goBackInWebView() = if (webView.canGoBack()) {
        webView.goBack()
        false
    } else true

    /** Starts the download that waited for the permission. */
    fun bind() {
        waitingDownload?.let { (url, fileName) ->
            waitingDownload = null
            startDownload(url, fileName)
        }
    }

    private fun download(url: String, fileName: String) {
        if (permissionGranted) startDownload(url, fileName)
        else {
            waitingDownload = url to fileName
            listener?.mustCheckPermission()
        }
    }

    private fun startDownload(url: String, fileName: String) {
        // The host hears showInterestial before the transfer starts, and downloadStarted runs
        // after it.
        listener?.showInterestial()
        downloadHelper.start(url, fileName)
        downloadStarted()
    }
}
