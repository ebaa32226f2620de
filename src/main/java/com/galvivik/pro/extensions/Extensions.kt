/*
 * Small helpers for starting activities, reading the screen width, placing a snackbar and taking
 * the host from a link.
 */
package com.galvivik.pro.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun Context.intentOf(cls: Class<*>) = Intent(this, cls)

fun Activity.openActivity(cls: Class<*>, finish: Boolean) {
    startActivity(intentOf(cls))
    if (finish) finish()
}

/**
 * The extension above compiles to a static method with this same JVM signature, so this function
 * needs its own JVM name.
 */
@JvmName("openActivityFrom")
fun openActivity(activity: Activity, cls: Class<*>, finish: Boolean) = activity.openActivity(cls, finish)

fun Activity.getScreenWidth() = resources.displayMetrics.widthPixels

fun Fragment.getScreenWidth() = requireActivity().getScreenWidth()

fun Activity.displaySnackBarWithBottomMargin(snackbar: Snackbar, margin: Int) {
    // The cast needs the snackbar's view to have margin layout params; setting the params back
    // applies the new margin.
    val params = snackbar.view.layoutParams as ViewGroup.MarginLayoutParams
    params.bottomMargin = margin
    snackbar.view.layoutParams = params
    snackbar.show()
}

/** The link's host without a leading "www.", or "" when the text has no host. */
fun String.getUrlKey() = Uri.parse(trim()).host?.removePrefix("www.") ?: ""
