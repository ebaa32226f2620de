/*
 * Exercises MainActivity's tab switching, intent handling, daily log clearing and the callbacks it
 * exposes to its fragments. Each test builds a fresh activity through main() or its own
 * controller. The fragment property idles the main looper before looking in the content container,
 * so pending fragment transactions land before a check. Many assertions read the analytics log
 * from events(), so the order of the expected names matters.
 */
package com.galvivik.pro.arch.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.galvivik.pro.App
import com.galvivik.pro.AppTest
import com.galvivik.pro.R
import com.galvivik.pro.arch.browser.BrowserFragment
import com.galvivik.pro.arch.downloads.DownloadsFragment
import com.galvivik.pro.arch.fileManager.FileManagerFragment
import com.galvivik.pro.arch.newApp.NewBrowserFragment
import com.galvivik.pro.arch.onboarding.PermissionDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.helper.AnalyticsHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {

    /**
     * setup() takes the activity through create, start, resume and visible; a null intent gives a
     * plain launch.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.fragment: Fragment?
        get() {
            // Runs queued fragment transactions so the lookup sees the tab just selected.
            ShadowLooper.idleMainLooper()
            return supportFragmentManager.findFragmentById(R.id.content)
        }

    private val MainActivity.navigation get() = findViewById<BottomNavigationView>(R.id.navigation)

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun share(link: String) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link)

    @Test
    fun opensOnTheBrowserWithTwoTabs() {
        val activity = main()
        assertTrue(activity.fragment is BrowserFragment)
        val menu = activity.navigation.menu
        // Hidden items are filtered out, so the bar must show exactly files and then browser, in
        // that order.
        assertEquals(listOf(R.id.files, R.id.navigation_browser),
            (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId })
    }

    @Test
    fun filesTabNeedsThePermission() {
        val activity = main()
        activity.navigation.selectedItemId = R.id.files
        // Without the storage permission the tab switch is refused: the browser stays and a
        // permission request is made instead.
        assertTrue(activity.fragment is BrowserFragment)
        assertEquals(activity.permissionGranted, false)
        assertNotNull(shadowOf(activity).lastRequestedPermission)

        grantPermission()
        activity.navigation.selectedItemId = R.id.files
        assertTrue(activity.fragment is FileManagerFragment)
        activity.navigation.selectedItemId = R.id.navigation_browser
        assertTrue(activity.fragment is BrowserFragment)
        // One event per tab shown after the grant, in the order shown.
        assertEquals(listOf("main_screen_storage", "main_screen_browser"), events())
    }

    @Test
    fun sharedLinkLoadsInTheBrowser() {
        val link = "https://www.example.com/video"
        assertEquals("example.com", link.getUrlKey())
        assertEquals("", "no link here".getUrlKey())

        val controller = Robolectric.buildActivity(MainActivity::class.java, share(link)).setup()
        val activity = controller.get()
        // Advancing 200 ms lets the shared link reach the page after setup.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val webView = activity.fragment!!.requireView().findViewById<WebView>(R.id.webView)
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // newIntent delivers a second share to the running activity, which must load it in the
        // same WebView.
        controller.newIntent(share("https://example.org/"))
        assertEquals("https://example.org/", shadowOf(webView).lastLoadedUrl)
        assertTrue(events().containsAll(listOf("notific_click", "link_shared")))
    }

    @Test
    fun notificationExtraOpensFiles() {
        grantPermission()
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("local_notif_state", 1)).setup()
        val activity = controller.get()
        // A local_notif_state of 1 opens the files tab at launch.
        assertTrue(activity.fragment is FileManagerFragment)
        activity.navigation.selectedItemId = R.id.navigation_browser
        // Pausing and resuming must not apply the notification extra again, so the browser tab
        // stays.
        controller.pause().resume()
        assertTrue(activity.fragment is BrowserFragment)
        // main_screen_storage is filtered out so the check does not depend on how often the files
        // tab logs.
        assertEquals(listOf("push", "main_screen_browser"), events().filter { it != "main_screen_storage" })
    }

    @Test
    fun completedDownloadShowsSnackbarUnlessBrowserShows() {
        val activity = main()
        App.downloaded.value = true
        ShadowLooper.idleMainLooper()
        // While the browser shows, the completion flag is consumed without a snackbar and reset to
        // false.
        assertFalse(activity.getString(R.string.download_completed) in texts(activity.window.decorView))
        assertEquals(false, App.downloaded.value)

        activity.goToDownloads()
        assertTrue(activity.fragment is DownloadsFragment)
        App.downloaded.value = true
        ShadowLooper.idleMainLooper()
        // On the downloads screen the same flag does show the completion snackbar.
        assertTrue(activity.getString(R.string.download_completed) in texts(activity.window.decorView))
    }

    @Test
    fun logsAreClearedOncePerDay() {
        val authentication = koin<Authentication>()
        val hour = 3_600_000L
        // Logged before the activity starts, so only clearing done at launch can remove it.
        koin<AnalyticsHelper>().sendEvent("test", "kept")
        main()
        // The first launch records its check time and keeps the log.
        assertTrue(authentication.getLastCheck() > 0)
        assertEquals(listOf("kept"), events())

        // 23 hours is 82,800,000 ms back, under a day of 86,400,000 ms, so the log survives. 25
        // hours, or 90,000,000 ms, is past that, and the launch below empties it.
        authentication.setLastCheck(System.currentTimeMillis() - 23 * hour)
        main()
        assertEquals(listOf("kept"), events())

        authentication.setLastCheck(System.currentTimeMillis() - 25 * hour)
        main()
        assertEquals(listOf<String>(), events())
    }

    @Test
    fun listenerCallbacksDriveTheBars() {
        val activity = main()
        activity.showFilesTooltip()
        // The tooltip and its highlight circle show together, and the close button hides both.
        assertTrue(activity.visible(R.id.filesTooltip) && activity.visible(R.id.navigationCircle))
        activity.findViewById<View>(R.id.closeTooltip).performClick()
        assertFalse(activity.visible(R.id.filesTooltip) || activity.visible(R.id.navigationCircle))

        activity.showEditMode(true)
        assertTrue(activity.visible(R.id.editMenu))
        activity.showEditMode(false)
        assertFalse(activity.visible(R.id.editMenu))

        val badge = activity.navigation.getBadge(R.id.menu_item_downloads)!!
        assertFalse(badge.isVisible)
        activity.showBadge()
        assertTrue(badge.isVisible)
        activity.hideBadge()
        assertFalse(badge.isVisible)

        activity.showInterestial()
        // Nothing is logged at 2,900 ms and add_show appears by 3,000 ms, so the delayed step
        // fires between the two.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertEquals(listOf<String>(), events())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf("add_show"), events())
    }

    @Test
    fun permissionDeniedShowsTheDialogOnce() {
        val activity = main()
        activity.permissionDenied()
        // A second denial while the dialog is up must not add a second PermissionDialogFragment.
        activity.permissionDenied()
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is PermissionDialogFragment })
    }

    @Test
    fun backFollowsTheCurrentTab() {
        val activity = main()
        activity.navigation.selectedItemId = R.id.menu_item_browser
        val page1 = activity.fragment as NewBrowserFragment
        // An empty link keeps the page at 1 and shows the empty_link toast.
        page1.requireView().findViewById<View>(R.id.go).performClick()
        assertEquals(1, page1.currentPage)
        assertEquals(activity.getString(R.string.empty_link), ShadowToast.getTextOfLatestToast())
        page1.requireView().findViewById<android.widget.EditText>(R.id.link).setText("https://example.com/")
        page1.requireView().findViewById<View>(R.id.go).performClick()
        assertEquals(2, page1.currentPage)
        // System back on page 2 steps back to page 1 instead of leaving the activity.
        activity.onBackPressed()
        assertEquals(1, (activity.fragment as NewBrowserFragment).currentPage)
        assertFalse(activity.isFinishing)

        activity.navigation.selectedItemId = R.id.navigation_browser
        val browser = activity.fragment as BrowserFragment
        val history = shadowOf(browser.requireView().findViewById<WebView>(R.id.webView))
        history.pushEntryToHistory("https://example.com/1")
        history.pushEntryToHistory("https://example.com/2")
        // With two history entries, the first back goes back in the WebView; the second, with
        // nothing further back, finishes the activity.
        activity.onBackPressed()
        assertEquals(1, history.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
