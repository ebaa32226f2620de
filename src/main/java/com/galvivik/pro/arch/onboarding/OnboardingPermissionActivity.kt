/*
 * Explains media access and lets the user either skip straight to MainActivity or start
 * checkPermission. A grant logs an event and opens MainActivity. The first denial shows
 * PermissionDialogFragment with this activity as its listener, and the dialog's request to ask
 * again calls checkPermission once more.
 */
package com.galvivik.pro.arch.onboarding

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.galvivik.pro.R
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.extensions.getScreenWidth
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.inject

class OnboardingPermissionActivity : BaseActivity(), PermissionDialogFragment.PermissionDialogFragmentListener {
    private var permissionShown = false
    private val analyticsHelper: AnalyticsHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_permission)

        val desc = findViewById<TextView>(R.id.description)
        // FROM_HTML_MODE_LEGACY requires API 24 (N), so older devices use the one-argument form to
        // render the same HTML string.
        desc.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.permission_activity_desc), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(getString(R.string.permission_activity_desc))
        }
        this.findViewById<MaterialButton>(R.id.cancel).setOnClickListener {
            openActivity(this@OnboardingPermissionActivity, MainActivity::class.java, true)
        }

        this.findViewById<ImageView>(R.id.next).setOnClickListener {
            checkPermission()
        }

        val image = this.findViewById<ImageView>(R.id.header)
        image.layoutParams.height = this.getScreenWidth() * 1644 / 1612
    }

    override fun showPermissionRequest() {
        checkPermission()
    }

    override fun permissionDenied() {
        // This event is sent on every denial because it comes before the guard, while the
        // explanation dialog appears at most once per activity instance.
        analyticsHelper.sendEvent("access", "click", "deny", null, "access_to_media_deny")

        if (permissionShown) return
        permissionShown = true

        val dialog = PermissionDialogFragment.newInstance()
        dialog.listener = this
        // The dialog is tagged in the support fragment manager with its canonical class name.
        dialog.show(supportFragmentManager, PermissionDialogFragment::class.java.canonicalName)
    }

    override fun permissionGranted() {
        analyticsHelper.sendEvent("access", "click", "allow", null, "access_to_media_allow")

        openActivity(this, MainActivity::class.java, true)
    }
}
