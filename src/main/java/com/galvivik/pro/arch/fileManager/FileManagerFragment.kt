/*
 * Holds the files tab's child fragment and passes the back key on to it; ImagesFragment reaches
 * the host's listener through this fragment.
 */
package com.galvivik.pro.arch.fileManager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.galvivik.pro.R
import com.galvivik.pro.arch.images.ImagesFragment

/** The files tab: shows the downloaded files through a child ImagesFragment. */
class FileManagerFragment : Fragment() {
    var listener: FileManagerFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the activity does not implement the interface; ImagesFragment reads it from
        // here.
        listener = context as? FileManagerFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation, the child fragment manager restores ImagesFragment itself, so
        // replacing it again would throw away the restored fragment and its state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.fileManagerContent, ImagesFragment()).commit()
        }
    }

    fun getCurrentFragment() = childFragmentManager.findFragmentById(R.id.fileManagerContent)

    /** Leaves the images' edit mode and returns false, or returns true when there is nothing to leave. */
    fun canGoBack(): Boolean {
        val fragment = getCurrentFragment()
        // For example, with images selected, back leaves edit mode and the host is told not to
        // handle the key.
        if (fragment is ImagesFragment && fragment.editMode) {
            fragment.backClicked()
            return false
        }
        return true
    }
}
