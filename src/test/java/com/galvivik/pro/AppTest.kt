/*
 * Gives Robolectric tests access to the started App, its Koin singles and the stored events. It
 * also has helpers to answer permission requests, wait on background work and read the texts on a
 * screen.
 */
package com.galvivik.pro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.helper.DbLogHelper
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs each test in a new App, as Android starts it, and ends its Koin context afterwards. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * App.onCreate starts Koin, and Koin refuses a second start, so each test must stop it before
     * the next App is made.
     */
    @After
    fun stopApp() = stopKoin()

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** The stored analytics events, by name (by action where the event has no name). */
    fun events(): List<String> = koin<DbLogHelper>().readableDatabase
        .rawQuery("SELECT coalesce(name, action) FROM logs ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    fun grantPermission() = shadowOf(app).grantPermissions(BaseActivity.MEDIA_PERMISSION)

    /** Answers the activity's last permission request, as the system would. */
    fun answerPermission(activity: BaseActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Granting first makes permissionGranted read true as well as the result passed in.
        if (granted) grantPermission()
        // 0 and -1 are PackageManager's granted and denied values.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) 0 else -1))
    }

    /** Runs the main looper until [check] holds, for background work that posts back to it. */
    fun <T> waitFor(check: () -> T?): T {
        // 500 tries with 10 ms pauses give about five seconds before the test fails.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            // The first non-null result is returned; null means keep waiting.
            check()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun startedActivity(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Collects the texts of visible text views, depth first; a hidden group hides its whole
     * subtree.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
