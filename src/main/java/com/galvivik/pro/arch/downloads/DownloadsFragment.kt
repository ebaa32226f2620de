/*
 * Shows DownloadHelper's downloads list and turns the row actions from DownloadsAdapter into calls
 * on that helper. Pause, resume and remove pass straight through. Opening a finished file hands it
 * to another app through a content URI.
 */
package com.galvivik.pro.arch.downloads

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloads.adapter.DownloadsAdapter
import com.galvivik.pro.helper.DownloadHelper
import com.galvivik.pro.model.DownloadObject
import kotlinx.android.synthetic.main.fragment_downloads.*
import org.koin.android.ext.android.inject

class DownloadsFragment : Fragment(), DownloadsAdapter.DownloadsAdapterListener {
    private val downloadHelper: DownloadHelper by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_downloads, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = DownloadsAdapter(requireContext())
        adapter.listener = this
        downloadsList.adapter = adapter
        // Observing with the view's lifecycle removes the observer when the view goes, and the
        // current list arrives as soon as observation starts.
        downloadHelper.downloads.observe(viewLifecycleOwner, Observer { adapter.downloads = it })
    }

    override fun pauseDownload(downloadObject: DownloadObject) = downloadHelper.pause(downloadObject)

    override fun resumeDownload(downloadObject: DownloadObject) = downloadHelper.resume(downloadObject)

    override fun removeDownload(downloadObject: DownloadObject) = downloadHelper.remove(downloadObject)

    override fun playDownloaded(downloadObject: DownloadObject) {
        val file = downloadHelper.fileOf(downloadObject)
        // The authority must match a FileProvider declared in the manifest, and the file must sit
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
        // The read grant lets the chosen app open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
