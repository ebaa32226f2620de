/*
 * Gives an activity one entry point, checkPermission, that ends in either permissionGranted or
 * permissionDenied. When the media permission is already held, the result comes at once; otherwise
 * it comes later, from the system's answer to the request.
 */
package com.galvivik.pro.arch.base

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** An activity that asks for the media read permission and reports the answer. */
abstract class BaseActivity : AppCompatActivity() {

    val permissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(this, MEDIA_PERMISSION) == PackageManager.PERMISSION_GRANTED

    fun checkPermission() {
        if (permissionGranted) permissionGranted()
        else ActivityCompat.requestPermissions(this, arrayOf(MEDIA_PERMISSION), PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST) return
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) permissionGranted()
        else permissionDenied()
    }

    abstract fun permissionGranted()

    abstract fun permissionDenied()

    companion object {
        // From API 33 the storage read is split into per-media permissions, so only the images one
        // is requested there.
        val MEDIA_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        private const val PERMISSION_REQUEST = 1
    }
}
