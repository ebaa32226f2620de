/*
 * Checks the files tab against a real downloads folder. It writes two images and a text file into
 * DownloadHelper's folder, opens the tab with the permission granted, and works the grid through
 * edit mode, deletion and the empty state. Edit mode is entered by a long press and left by the
 * back button or by system back. One grid instance is used throughout, so later steps rely on that
 * grid updating in place.
 */
package com.galvivik.pro.arch.images

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.AppTest
import com.galvivik.pro.R
import com.galvivik.pro.arch.browser.BrowserFragment
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.helper.DownloadHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class FilesTest : AppTest() {

    @Test
    fun filesTabShowsEditsAndDeletesTheDownloadedImages() {
        val folder = koin<DownloadHelper>().folder.apply { mkdirs() }
        // Each file holds its own name as text; the count of 2 below shows that only the .png and
        // .jpg files are listed.
        val (first, second, text) = listOf("a.png", "b.jpg", "notes.txt").map { File(folder, it).apply { writeText(it) } }
        grantPermission()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.files
        val grid = waitFor { activity.findViewById<RecyclerView>(R.id.imagesGrid)?.takeIf { it.childCount > 0 } }
        val editMenu = activity.findViewById<View>(R.id.editMenu)
        assertEquals(2, grid.adapter!!.itemCount)

        grid.getChildAt(0).performLongClick()
        assertEquals(View.VISIBLE, editMenu.visibility)
        activity.findViewById<View>(R.id.back).performClick()
        assertEquals(View.GONE, editMenu.visibility)
        // Advances the main looper 50 ms so work the app posted can run before the next long
        // press.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        grid.getChildAt(0).performLongClick()
        activity.onBackPressed()
        assertEquals(View.GONE, editMenu.visibility)
        // System back must leave edit mode without finishing the activity or deleting anything.
        assertFalse(activity.isFinishing)
        assertTrue(first.exists())

        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        grid.getChildAt(0).performLongClick()
        // Tapping the second cell twice selects it and then unselects it, so only the long-pressed
        // first image is deleted.
        grid.getChildAt(1).performClick()
        grid.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.delete).performClick()
        assertFalse(first.exists())
        assertTrue(second.exists() && text.exists())
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals(View.GONE, editMenu.visibility)

        second.delete()
        // With no image left in the folder, the tab shows openBrowser, and tapping it must switch
        // to the browser.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.files
        waitFor { activity.findViewById<View>(R.id.openBrowser)?.takeIf { it.isShown } }!!.performClick()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.content) as? BrowserFragment }
    }
}
