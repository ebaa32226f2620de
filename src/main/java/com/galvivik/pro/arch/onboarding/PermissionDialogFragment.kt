/*
 * An alert whose Allow button calls the listener's showPermissionRequest and whose Close button
 * only dismisses it.
 */
package com.galvivik.pro.arch.onboarding

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galvivik.pro.R

/** Tells why the media permission is needed; its button asks for it again. */
class PermissionDialogFragment : DialogFragment() {

    var listener: PermissionDialogFragmentListener? = null
        /**
         * The setter is renamed on the JVM because setListener below has the same signature as the
         * property's generated setter.
         */
        @JvmName("assignListener") set

    fun setListener(listener: PermissionDialogFragmentListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.permission_dialog_text)
            .setPositiveButton(R.string.permission_dialog_allow) { _, _ -> listener?.showPermissionRequest() }
            .setNegativeButton(R.string.close, null)
            .create()

    interface PermissionDialogFragmentListener {
        fun showPermissionRequest()
    }

    companion object {
        @JvmStatic
        fun newInstance() = PermissionDialogFragment()
    }
}
