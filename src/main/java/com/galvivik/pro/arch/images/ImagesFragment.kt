/*
 * Lists the image files in DownloadHelper's folder and shows them in a grid, with a selection that
 * only exists in edit mode. The parent FileManagerFragment reads editMode and calls backClicked on
 * the back key. The host, reached through the parent's listener, is told when edit mode starts or
 * ends. removeClicked deletes whatever is selected.
 */
package com.galvivik.pro.arch.images

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import com.galvivik.pro.arch.fileManager.FileManagerFragment
import com.galvivik.pro.helper.DownloadHelper
import kotlinx.android.synthetic.main.fragment_images.*
import org.koin.android.ext.android.inject
import java.io.File

/**
 * A grid of the downloaded images. A long press selects an image and enters edit mode, where a
 * tap toggles an image's selection.
 */
class ImagesFragment : Fragment() {
    private val downloadHelper: DownloadHelper by inject()
    /**
     * An inner class, so it reads this fragment's images, selected and editMode directly.
     */
    private val adapter = ImagesAdapter()
    private var images = listOf<File>()
    private val selected = mutableSetOf<File>()
    var editMode = false
        private set

    /**
     * Looked up on each use, and null when the parent is not a FileManagerFragment.
     */
    private val listener get() = (parentFragment as? FileManagerFragment)?.listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imagesGrid.adapter = adapter
        openBrowser.setOnClickListener { listener?.showSearchPage() }
        // The folder is read again each time the view is made, so files downloaded in the meantime
        // show up.
        refresh()
    }

    fun removeClicked() {
        selected.forEach { it.delete() }
        // Edit mode ends before refresh, so the new binding shows no tint.
        leaveEditMode()
        refresh()
    }

    fun backClicked() {
        leaveEditMode()
        // The selections are gone, so every cell is rebound to drop its tint.
        adapter.notifyDataSetChanged()
    }

    private fun leaveEditMode() {
        selected.clear()
        editMode = false
        listener?.showEditMode(false)
    }

    private fun refresh() {
        // listFiles gives null when the folder does not exist yet, as before the first download,
        // and that yields an empty grid.
        images = downloadHelper.folder.listFiles()
            ?.filter { it.extension.lowercase() in IMAGE_EXTENSIONS }
            ?.sortedBy { it.name } ?: listOf()
        adapter.notifyDataSetChanged()
        noImages.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class ImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context)
            // Each cell is as tall as a third of the grid's width, measured when the holder is
            // made.
            image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.width / 3)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            val holder = object : RecyclerView.ViewHolder(image) {}
            image.setOnLongClickListener {
                if (!editMode) {
                    editMode = true
                    listener?.showEditMode(true)
                }
                // A long press also selects its image, even when edit mode was already on.
                select(holder.adapterPosition, true)
                true
            }
            image.setOnClickListener {
                val position = holder.adapterPosition
                // Outside edit mode a tap does nothing; inside edit mode it moves the image in or
                // out of selected.
                if (editMode && position != RecyclerView.NO_POSITION) select(position, images[position] !in selected)
            }
            return holder
        }

        private fun select(position: Int, select: Boolean) {
            // A holder whose item was removed, or is not laid out yet, reports NO_POSITION.
            if (position == RecyclerView.NO_POSITION) return
            if (select) selected.add(images[position]) else selected.remove(images[position])
            notifyItemChanged(position)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            image.setImageBitmap(BitmapFactory.decodeFile(images[position].path))
            if (images[position] in selected) {
                image.setColorFilter(ContextCompat.getColor(image.context, R.color.selected_image))
            } else image.clearColorFilter()
        }

        override fun getItemCount() = images.size
    }

    private companion object {
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }
}
