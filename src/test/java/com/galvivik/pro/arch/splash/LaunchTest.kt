/*
 * Checks the splash screen's launch paths. In this setup the splash hands off to
 * ForceUpdateActivity, whose button opens the download URL, and either no-internet runnable
 * reveals the offline overlay.
 */
package com.galvivik.pro.arch.splash

import android.content.Intent
import android.view.View
import com.galvivik.pro.AppTest
import com.galvivik.pro.R
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    private val url = "https://updates.example/download/apk/app-2.0.9-288.apk"

    @Test
    fun splashOpensForceUpdateWhoseButtonOpensTheUrl() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ForceUpdateActivity::class.java.name, next.component?.className)
        // The splash must finish itself after starting the update screen.
        assertEquals(true, splash.isFinishing)

        // The update screen is started with the exact intent the splash sent, extras included.
        val update = Robolectric.buildActivity(ForceUpdateActivity::class.java, next).setup().get()
        update.findViewById<View>(R.id.update).performClick()
        val view = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(url, view.dataString)
    }

    @Test
    fun noInternetRunnablesRevealTheOverlay() {
        // Each runnable gets a fresh splash, so the overlay starts hidden every time.
        for (runnable in listOf<(SplashScreenActivity) -> Runnable>(::SplashNoInternetRunnable1, ::SplashNoInternetRunnable2)) {
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            assertEquals(View.GONE, splash.findViewById<View>(R.id.noInternet).visibility)
            runnable(splash).run()
            assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.noInternet).visibility)
        }
    }
}
