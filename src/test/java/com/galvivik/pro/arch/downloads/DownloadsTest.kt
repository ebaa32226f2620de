/*
 * Drives the downloads feature end to end under Robolectric against a local HTTP server that
 * streams a 2,000,000-byte body. serve() registers the handler before each test, and stop() tears
 * it down after. For a whole-file request the handler sends the first half and then parks on the
 * rest latch, so a test can catch a download at exactly 50% and decide when the second half may
 * flow. The first two tests start a download through the WebView's download listener and watch the
 * first row of the downloads list. The third gives a DownloadsAdapter fixed rows and checks the
 * texts it binds.
 */
package com.galvivik.pro.arch.downloads

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.AppTest
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloads.adapter.DownloadsAdapter
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.helper.DownloadHelper
import com.galvivik.pro.model.DownloadObject
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class DownloadsTest : AppTest() {
    /**
     * Byte i holds i truncated to a byte, so the pattern repeats every 256 bytes and a misplaced
     * chunk in the saved file fails the array comparison.
     */
    private val body = ByteArray(2_000_000) { it.toByte() }
    /**
     * Starts closed; one countDown releases the second half of every whole-file response,
     * including responses already waiting.
     */
    private val rest = CountDownLatch(1)
    /**
     * Port 0 lets the system pick a free port, and url reads that port back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private val url get() = "http://localhost:${server.address.port}/clip.mp4"

    /** Serves body with Range support; a whole request stops halfway until [rest] opens. */
    @Before
    fun serve() {
        server.createContext("/") { exchange ->
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            exchange.responseBody.use {
                if (from == 0) {
                    it.write(body, 0, body.size / 2)
                    // Flushing pushes the first 1,000,000 bytes to the client before the wait, so
                    // the app sees exactly half; the await gives up after 10 s and then sends the
                    // rest anyway.
                    it.flush()
                    rest.await(10, TimeUnit.SECONDS)
                    it.write(body, body.size / 2, body.size / 2)
                } else it.write(body, from, body.size - from)
            }
        }
        server.start()
    }

    @After
    fun stop() {
        // Opening the latch first lets a handler still parked in await return at once, rather than
        // hold its thread for up to 10 s while the server stops.
        rest.countDown()
        server.stop(0)
    }

    /**
     * Looks only at the row at adapter position 0 and gives null while that row is not bound or
     * lacks the view, so a waitFor lambda using it keeps yielding null until the row is ready.
     */
    private fun RecyclerView.row(id: Int) = findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(id)

    @Test
    fun pageDownloadWaitsForPermissionThenPausesResumesAndPlays() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val browser = activity.supportFragmentManager.findFragmentById(R.id.content)!!
        val webView = browser.requireView().findViewById<WebView>(R.id.webView)
        // Starts the download with the body's real length before the permission is answered; until
        // then the downloads list must stay empty.
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "video/mp4", body.size.toLong())
        val helper = koin<DownloadHelper>()
        assertEquals(listOf<DownloadObject>(), helper.downloads.value)

        // Granting the permission must let the pending download begin and show the badge on the
        // downloads item.
        answerPermission(activity, granted = true)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        assertTrue(navigation.getBadge(R.id.menu_item_downloads)!!.isVisible)
        navigation.selectedItemId = R.id.menu_item_downloads
        val list = waitFor { activity.findViewById<RecyclerView>(R.id.downloadsList) }
        // Pause is pressed only while the row reads 1 MB of 2 MB, that is, while the server is
        // parked after the first 1,000,000 bytes.
        waitFor { list.row(R.id.downloadingPause)?.takeIf { "1 MB of 2 MB" in texts(list) } }!!.performClick()
        // After pausing, the row swaps to a play button and reports 50%, which is 1,000,000 of
        // 2,000,000 bytes.
        waitFor { list.row(R.id.pausedPlay)?.takeIf { "Downloading 50%" in texts(list) } }
        // The latch opens before resuming, so the server sends to the end whether the app resumes
        // with a Range request or with a new whole request.
        rest.countDown()
        list.row(R.id.pausedPlay)!!.performClick()

        waitFor { list.row(R.id.downloadedPlay) }!!.performClick()
        val file = File(helper.folder, "clip.mp4")
        // The saved file must match all 2,000,000 bytes in order, which catches a resume that
        // repeats or skips part of the first half.
        assertArrayEquals(body, file.readBytes())
        assertTrue(activity.getString(R.string.download_completed) in texts(activity.window.decorView))
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("content://com.galvivik.pro.fileprovider/downloads/clip.mp4", play.dataString)
    }

    @Test
    fun newBrowserDownloadGoesToDownloadsWhereRemoveDeletesIt() {
        // Granted up front, so the download starts without a prompt.
        grantPermission()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_item_browser
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.content)?.view }
        val webView = activity.findViewById<WebView>(R.id.webView)
        shadowOf(webView).downloadListener.onDownloadStart(url, "", "", "video/mp4", body.size.toLong())
        // Nothing here selects the downloads tab, so finding the list shows that the app moved
        // there by itself once the download began.
        val list = waitFor { activity.findViewById<RecyclerView>(R.id.downloadsList) }
        // Stop is pressed while the transfer is half done and the server still holds back the
        // second half.
        waitFor { list.row(R.id.downloadingStop)?.takeIf { "1 MB of 2 MB" in texts(list) } }!!.performClick()
        waitFor { list.takeIf { it.adapter!!.itemCount == 0 } }
        assertFalse(File(koin<DownloadHelper>().folder, "clip.mp4").exists())
    }

    @Test
    fun twoFileRowsCountEachFileForFortyFivePercent() {
        // ForceUpdateActivity serves only as a context for the adapter and the detached
        // RecyclerView.
        val activity = Robolectric.buildActivity(ForceUpdateActivity::class.java).setup().get()
        val two = DownloadObject(1, "a", "clip", 40_000_000, 100, "b", 60_000_000, 50)
        val adapter = DownloadsAdapter(activity)
        // Three rows for one pair of files: downloading, paused, and paused with nothing done. The
        // expected 70 MB of 100 MB equals 40,000,000 bytes at 100 plus 60,000,000 at 50.
        adapter.downloads = listOf(two, two.copy(inProgress = false), two.copy(firstProgress = 0, secondProgress = 0, inProgress = false))
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // The list is not attached to a window, so it is measured and laid out by hand. A height
        // spec of 0 is UNSPECIFIED, and the 5000-pixel layout leaves room to bind all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1000, 5000)
        assertEquals(listOf("clip", "70 MB of 100 MB", "Pause", "Remove", "clip", "Downloading 67%", "Resume", "Remove",
            "clip", "Download on hold", "Resume", "Remove"), texts(list))
    }
}
