/*
 * Shows a list of downloads as RecyclerView rows in three layouts chosen by state: downloading,
 * paused or downloaded. getItemViewType picks the type from each item's completed and inProgress
 * flags. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder
 * back and calls its bind. Each holder reads its item from downloads by adapterPosition, both when
 * binding and when a button is clicked. Clicks are forwarded to the optional listener with that
 * DownloadObject; with no listener set they do nothing.
 */
package com.galvivik.pro.arch.downloads.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import com.galvivik.pro.R
import com.galvivik.pro.model.DownloadObject
import kotlinx.android.synthetic.main.recycler_item_downloaded.view.*
import kotlinx.android.synthetic.main.recycler_item_downloading.view.*
import kotlinx.android.synthetic.main.recycler_item_paused.view.*

class DownloadsAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Assigning a new list redraws every row through notifyDataSetChanged, so holders always index
    // into the list currently assigned.
    var downloads: List<DownloadObject> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: DownloadsAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // These numbers must match getItemViewType: 1 is paused and 2 is downloaded. Every
            // other value, including 0, falls through to the downloading layout.
            1 -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_paused, parent, false)
                PausedViewHolder(view)
            }
            2 -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_downloaded, parent, false)
                DownloadedViewHolder(view)
            }
            else -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_downloading, parent, false)
                DownloadingViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the current item and must agree with the type the holder was
        // created for, or the cast throws ClassCastException.
        when (getItemViewType(position)) {
            0 -> (holder as DownloadingViewHolder).bind()
            1 -> (holder as PausedViewHolder).bind()
            2 -> (holder as DownloadedViewHolder).bind()
        }
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    // 0 = downloading, 1 = paused, 2 = downloaded
    override fun getItemViewType(position: Int): Int {
        // completed is checked first, so an item with both completed and inProgress true shows as
        // downloaded.
        return if (downloads[position].completed) 2
        else {
            if (downloads[position].inProgress) 0
            else 1
        }
    }

    // Row for an item that is in progress, with pause and stop buttons.
    inner class DownloadingViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.downloadingPause.setOnClickListener {
                // Skips clicks arriving while the holder has no adapter position, such as during
                // removal, so downloads is never indexed with NO_POSITION.
                if (adapterPosition != NO_POSITION)
                    listener?.pauseDownload(downloads[adapterPosition])
            }
            view.downloadingStop.setOnClickListener {
                if (adapterPosition != NO_POSITION)
                    listener?.removeDownload(downloads[adapterPosition])
            }
        }

        fun bind() {
            // Only the first row hides its separator line.
            view.downloadingSeparator.visibility = if (adapterPosition == 0) GONE else VISIBLE

            val d = downloads[adapterPosition]

            view.downloadingName.text = d.title

            if (d.secondFileUrl != null) {
                // Two-file downloads: each file counts for 45% of the bar
                if (d.firstProgress != -1 && d.secondProgress != -1) {
                    view.downloadingProgress.visibility = VISIBLE
                    // For example, firstProgress 100 and secondProgress 50 give 45 + 22.5 = 67.5,
                    // truncated to 67. Both at 100 give 90. A null progress is not -1, so it
                    // passes the check and counts as 0.
                    view.downloadingProgress.progress = (0.45f * (d.firstProgress ?: 0)
                            + 0.45f * (d.secondProgress ?: 0)).toInt()
                } else view.downloadingProgress.visibility = GONE
            } else {
                // A firstProgress of -1 marks an unknown progress and hides the bar.
                if (d.firstProgress == -1) view.downloadingProgress.visibility = GONE
                else {
                    view.downloadingProgress.visibility = VISIBLE
                    view.downloadingProgress.progress = d.firstProgress ?: 0
                }
            }

            // Bytes done so far: the first file's share until it reaches 100, then its full size
            // plus the second file's share. For example, fileSize 200,000,000, secondFileSize
            // 100,000,000 and secondProgress 40 give 200,000,000 + 40,000,000 = 240,000,000.
            val currentFileSize = if (d.secondFileUrl != null) {
                if (d.firstProgress == 100) {
                    (d.fileSize ?: 0) + (d.secondFileSize ?: 0) * (d.secondProgress ?: 0) / 100
                } else {
                    (d.fileSize ?: 0) * (d.firstProgress ?: 0) / 100
                }
            } else {
                (d.fileSize ?: 0) * (d.firstProgress ?: 0) / 100
            }

            // Decimal megabytes; the integer division below drops the fraction, so sizes under
            // 1,000,000 bytes show as 0.
            val bytesPerMb = 1000000

            // With no known total size, the text shows the bar's percentage when both progress
            // values are set, otherwise falling back to downloading_mb with the summed size.
            if ((d.fileSize ?: 0) + (d.secondFileSize ?: 0) == 0L) {
                if (d.firstProgress != -1 && d.secondProgress != -1)
                    view.downloadingProgressText.text = context.getString(
                        R.string.downloading,
                        view.downloadingProgress.progress
                    )
                else
                    view.downloadingProgressText.text = context.getString(
                        R.string.downloading_mb,
                        ((d.fileSize ?: 0) + (d.secondFileSize ?: 0)) / bytesPerMb
                    )
            } else {
                // For example, 240,000,000 of 300,000,000 bytes fills mb_from_mb with 240 and 300.
                view.downloadingProgressText.text = context.getString(
                    R.string.mb_from_mb,
                    currentFileSize / bytesPerMb,
                    ((d.fileSize ?: 0) + (d.secondFileSize ?: 0)) / bytesPerMb
                )
            }
        }
    }

    // Row for an item that is neither completed nor in progress, with resume and stop buttons.
    inner class PausedViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.pausedPlay.setOnClickListener {
                if (adapterPosition != NO_POSITION)
                    listener?.resumeDownload(downloads[adapterPosition])
            }
            view.pausedStop.setOnClickListener {
                if (adapterPosition != NO_POSITION)
                    listener?.removeDownload(downloads[adapterPosition])
            }
        }

        fun bind() {
            view.pausedSeparator.visibility = if (adapterPosition == 0) GONE else VISIBLE

            val d = downloads[adapterPosition]
            view.pausedName.text = d.title

            if (d.secondFileUrl != null) {
                // Two-file downloads: each file counts for 45% of the bar
                if (d.firstProgress != -1 && d.secondProgress != -1) {
                    view.pausedProgress.visibility = VISIBLE
                    view.pausedProgress.progress = (0.45f * (d.firstProgress ?: 0)
                            + 0.45f * (d.secondProgress ?: 0)).toInt()
                } else view.pausedProgress.visibility = GONE
            } else {
                if (d.firstProgress == -1) view.pausedProgress.visibility = GONE
                else {
                    view.pausedProgress.visibility = VISIBLE
                    view.pausedProgress.progress = d.firstProgress ?: 0
                }
            }

            val bytesPerMb = 1000000

            // Reads the progress just written to the bar above, so it must run after that block; a
            // value of 0 shows download_on_hold instead of a percentage.
            view.pausedProgressText.text = if (view.pausedProgress.progress == 0) {
                context.getString(R.string.download_on_hold)
            } else {
                if (d.firstProgress != -1 && d.secondProgress != -1)
                    context.getString(R.string.downloading, view.pausedProgress.progress)
                else
                    context.getString(
                        R.string.downloading_mb,
                        ((d.fileSize ?: 0) + (d.secondFileSize ?: 0)) / bytesPerMb
                    )
            }
        }
    }

    // Row for a completed item; it shows only the title and a play button.
    inner class DownloadedViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.downloadedPlay.setOnClickListener {
                if (adapterPosition != NO_POSITION)
                    listener?.playDownloaded(downloads[adapterPosition])
            }
        }

        fun bind() {
            view.downloadedSeparator.visibility = if (adapterPosition == 0) GONE else VISIBLE

            view.downloadedName.text = downloads[adapterPosition].title
        }

    }

    // Implemented by the host. Each method receives the item at the clicked row, and the adapter
    // changes no state itself, so any list update must come back through downloads.
    interface DownloadsAdapterListener {

        fun pauseDownload(downloadObject: DownloadObject)
        fun resumeDownload(downloadObject: DownloadObject)
        fun removeDownload(downloadObject: DownloadObject)
        fun playDownloaded(downloadObject: DownloadObject)
    }
}
