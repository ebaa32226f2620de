/*
 * When run, reveals the splash screen's no-internet layout; it changes a view, so it must run on
 * the main thread.
 */
package com.galvivik.pro.arch.splash

import android.view.View
import android.widget.RelativeLayout
import com.galvivik.pro.R

internal class SplashNoInternetRunnable1(private val activity: SplashScreenActivity) : Runnable {

    override fun run() {
        val layout = activity.findViewById<RelativeLayout>(R.id.noInternet)
        layout.visibility = View.VISIBLE
    }

}
