/*
 * On run, it makes the activity's noInternet layout visible, as SplashNoInternetRunnable1 does;
 * post it to the UI thread.
 */
package com.galvivik.pro.arch.splash

import android.view.View
import android.widget.RelativeLayout
import com.galvivik.pro.R

internal class SplashNoInternetRunnable2(private val activity: SplashScreenActivity) : Runnable {

    override fun run() {
        val layout = activity.findViewById<RelativeLayout>(R.id.noInternet)
        layout.visibility = View.VISIBLE
    }

}
