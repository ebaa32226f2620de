/*
 * Follows the launcher's chain of activities under Robolectric and prints where it ends and the
 * texts shown there. Then it presses an update button if the screen has one.
 */
package com.galvivik.pro

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as the launcher does and prints the screen it lands on:
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
class Launch : AppTest() {

    @Test
    fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Each activity is created, started and resumed; if it starts another, that one is built
        // next, until none is started.
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            println("Started ${cls.simpleName}")
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Landed on ${activity!!.javaClass.simpleName}: ${texts(activity.window.decorView)}")
        activity.findViewById<android.view.View>(R.id.update)?.performClick()
        // Prints the intent that the click started, if any.
        shadowOf(activity).nextStartedActivity?.let { println("Update sends ${it.action} ${it.data}") }
    }
}
