/*
 * MainActivity hosts a bottom navigation bar that swaps fragments into the content container and
 * records the fragment it shows in currentFragment. Back presses, shared links, edit-menu buttons
 * and permission results are routed by checking the type of currentFragment. On create it clears
 * the stored logs once at least 24 hours have passed since the saved check time, handles a
 * shared-text intent, shows BrowserFragment, hides two menu items and starts YoutubeDL setup. It
 * also implements the callbacks its fragments and the permission dialog use to switch tabs, show
 * or hide the badge, tooltip and edit menu, and ask for permission.
 */
package com.galvivik.pro.arch.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.arch.browser.BrowserFragment
import com.galvivik.pro.arch.downloads.DownloadsFragment
import com.galvivik.pro.arch.fileManager.FileManagerFragment
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.images.ImagesFragment
import com.galvivik.pro.arch.newApp.BrowserFragmentListener
import com.galvivik.pro.arch.newApp.NewBrowserFragment
import com.galvivik.pro.arch.onboarding.PermissionDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.displaySnackBarWithBottomMargin
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbLogHelper
import com.galvivik.youtubedl_android.YoutubeDL
import com.galvivik.youtubedl_android.YoutubeDLException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject

class MainActivity : BaseActivity(), FileManagerFragmentListener, BrowserFragmentListener,
    PermissionDialogFragment.PermissionDialogFragmentListener {
    private val analyticsHelper: AnalyticsHelper by inject()
    private val authentication: Authentication by inject()
    private val logHelper: DbLogHelper by inject()
    /**
     * Created hidden on the downloads item in onCreate. showBadge and hideBadge toggle it, and the
     * safe calls cover the time before onCreate.
     */
    private var badge: BadgeDrawable? = null
    /**
     * Starts as a plain Fragment, so every type check in this class takes its else path until
     * onCreate installs BrowserFragment.
     */
    private var currentFragment: Fragment = Fragment()
    /**
     * Set on the first permissionDenied call and never reset, so the explanation dialog shows at
     * most once for each instance of this activity.
     */
    private var permissionShown = false
    /**
     * Argument key read by NewBrowserFragment. openNewBrowserFragment always passes state 1 under
     * it.
     */
    private val BROWSER_STATE_KEY = "browser_state"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        badge = navigation.getOrCreateBadge(R.id.menu_item_downloads).apply { isVisible = false }

        // A value of -1 means no time was stored yet. The first launch only records the time and
        // keeps the logs.
        val lastCheck = authentication.getLastCheck()
        if (lastCheck == -1L) {
            authentication.setLastCheck(Calendar.getInstance().timeInMillis)
        } else {
            val now = Calendar.getInstance().timeInMillis
            // Elapsed milliseconds divided by 3,600,000 gives whole hours. For example, 23h59m
            // gives 23, so nothing happens, while 25h gives 25. The time is then reset and the
            // logs deleted, so the next deletion needs another 24 hours.
            if ((now - lastCheck) / (1000 * 60 * 60) >= 24) {
                authentication.setLastCheck(Calendar.getInstance().timeInMillis)
                logHelper.deleteAllLogs()
            }
        }

        // This runs before changeFragment, so currentFragment is still the placeholder. A shared
        // link therefore takes the delayed-retry branch of checkIntent and is loaded once
        // BrowserFragment is current.
        checkIntent(intent)

        changeFragment(BrowserFragment())

        // Besides hiding menu items, this also starts the YoutubeDL init and update.
        hideMenu()

        // Returning true marks the tapped item as selected. Returning false leaves the previous
        // tab highlighted.
        navigation.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.menu_item_downloads -> {
                    analyticsHelper.sendEvent(
                        "main_screen",
                        "tab_bottom",
                        "downloads",
                        null,
                        "main_screen_browser"
                    )
                    changeFragment(DownloadsFragment())
                    hideBadge()
                    true
                }
                R.id.menu_item_browser -> {
                    analyticsHelper.sendEvent(
                        "main_screen",
                        "tab_bottom",
                        "link",
                        null,
                        "main_screen_browser"
                    )
                    // Uses openNewBrowserFragment instead of changeFragment because the fragment
                    // needs its state argument.
                    openNewBrowserFragment(1)
                    true
                }
                R.id.files -> {
                    // The files tooltip closes on any tap of this tab, even when permission is
                    // missing.
                    closeTooltip()
                    if (permissionGranted) {
                        analyticsHelper.sendEvent(
                            "main_screen",
                            "tab_bottom",
                            "storage",
                            null,
                            "main_screen_storage"
                        )
                        changeFragment(FileManagerFragment())
                        true
                    } else {
                        // Asks for permission, and the false result keeps the files tab unselected
                        // until the user taps it again.
                        checkPermission()
                        false
                    }
                }
                R.id.navigation_browser -> {
                    analyticsHelper.sendEvent(
                        "main_screen",
                        "tab_bottom",
                        "browser",
                        null,
                        "main_screen_browser"
                    )
                    changeFragment(BrowserFragment())
                    // The edit menu belongs to image editing in the file manager, so it is hidden
                    // when leaving for the browser.
                    val layout = findViewById<LinearLayout>(R.id.editMenu)
                    layout.visibility = View.GONE
                    true
                }
                else -> {
                    false
                }
            }
        }

        // Always hides the edit menu. Only an ImagesFragment shown inside FileManagerFragment is
        // also told about the press.
        back.setOnClickListener {
            val layout = findViewById<LinearLayout>(R.id.editMenu)
            layout.visibility = View.GONE
            // The local copy allows a smart cast, because currentFragment is a mutable property.
            val currentFragment = currentFragment
            if (currentFragment is FileManagerFragment) {
                val fragment = currentFragment.getCurrentFragment()
                if (fragment is ImagesFragment) {
                    fragment.backClicked()
                }
            }
        }

        // Unlike back, delete leaves the edit menu visible and only forwards to the nested
        // ImagesFragment.
        delete.setOnClickListener {
            val currentFragment = currentFragment
            if (currentFragment is FileManagerFragment) {
                val fragment = currentFragment.getCurrentFragment()
                if (fragment is ImagesFragment) {
                    fragment.removeClicked()
                }
            }
        }

        closeTooltip.setOnClickListener {
            closeTooltip()
        }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        App.downloaded.observe(this, Observer {
            if (it) {
                // The snackbar is skipped while BrowserFragment is current, but the value is still
                // reset below.
                if (currentFragment !is BrowserFragment) {
                    val snackbar = Snackbar.make(
                        content,
                        HtmlCompat.fromHtml(
                            "<font color=\"#ffffff\">${getString(R.string.download_completed)}</font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        ),
                        Snackbar.LENGTH_SHORT
                    )
                    displaySnackBarWithBottomMargin(
                        snackbar,
                        resources.getDimensionPixelOffset(R.dimen.snack_margin)
                    )
                }
                // Resetting to false keeps the snackbar from showing again when the observer
                // receives the last value again, such as after re-subscribing. Only a true is
                // reset, so the false that this posts does not post again.
                App.downloaded.postValue(false)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Running this on every resume covers both the first launch and a return to an existing
        // instance.
        checkNotification()
    }

    /**
     * Only sends an analytics event, 3000 ms later, on the looper of the calling thread.
     */
    override fun showInterestial() {
        Handler().postDelayed({
            analyticsHelper.sendEvent(
                "main_screen",
                "add_show"
            )
        }, 3000)
    }

    private fun checkNotification() {
        // A value of 1 for this extra opens the files tab. It is removed once handled, so a later
        // resume keeps the current tab. onNewIntent does not replace the launch intent.
        if (intent.getIntExtra("local_notif_state", 0) == 1) {
            intent.removeExtra("local_notif_state")
            // Setting the selected item runs the navigation listener, so the files branch,
            // including its permission check, handles it.
            navigation.selectedItemId = R.id.files
            analyticsHelper.sendEvent(
                "action", "push",
                "launch"
            )
        }
    }

    private fun openNewBrowserFragment(browserState: Int) {
        try {
                // currentFragment is updated after the commit. If commit throws
                // IllegalStateException once the activity state is saved, that is ignored here and
                // currentFragment stays on the fragment that is shown.
                val fragment = NewBrowserFragment()
                val arguments = bundleOf(BROWSER_STATE_KEY to browserState)
                fragment.arguments = arguments
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit()
                currentFragment = fragment
        }
        catch (_: IllegalStateException) {}
    }

    /**
     * Sets currentFragment before committing. replace removes whatever the container showed, and
     * callers pass new instances, so a tab switch starts with a fresh fragment.
     */
    private fun changeFragment(fragment: Fragment) {
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, currentFragment)
        transaction.commit()
    }

    private fun getTooltipPosition(): Int {
        // The first child of the navigation view is its menu view, and child 1 of that is the
        // second item view.
        val tabItem = navigation.getChildAt(0) as BottomNavigationMenuView
        val view = tabItem.getChildAt(1)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // The left edge plus half the width, minus the arrow margin, puts the arrow at the item's
        // centre. For example, left 360, width 180 and margin 20 give 360 + 90 - 20 = 430.
        return location[0] + view.width / 2 - this.resources.getDimensionPixelOffset(
            R.dimen.navigation_tooltip_margin_arrow
        )
    }

    private fun getCirclePosition(): Int {
        val tabItem = navigation.getChildAt(0) as BottomNavigationMenuView
        val view = tabItem.getChildAt(1)
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Centres the circle on the same item. For example, left 360, item width 180 and circle
        // width 48 give 360 + (180 - 48) / 2 = 426.
        return location[0] + (view.width - this.resources.getDimensionPixelOffset(
            R.dimen.navigation_circle_width
        )) / 2
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles only the new intent. The activity's own intent, which checkNotification reads,
        // is not replaced.
        checkIntent(intent)
    }

    /**
     * For BrowserFragment and FileManagerFragment, the default back action runs only when
     * canGoBack returns true, and otherwise nothing more happens here. NewBrowserFragment on page
     * 2 returns to a fresh state-1 fragment instead.
     */
    override fun onBackPressed() {
        currentFragment.run {
            when (this) {
                is BrowserFragment ->
                    if (canGoBack())
                        super.onBackPressed()
                is FileManagerFragment ->
                    if (canGoBack())
                        super.onBackPressed()
                is NewBrowserFragment -> {
                    if (canGoBack()) {
                        if (currentPage == 2) {
                            openNewBrowserFragment(1)
                        } else super.onBackPressed()
                    }
                }
                is DownloadsFragment -> {
                    super.onBackPressed()
                }
                else ->
                    super.onBackPressed()
            }
        }
    }

    private fun checkIntent(intent: Intent?) {
        // Only ACTION_SEND with a non-null EXTRA_TEXT is handled, and any other intent is ignored.
        if (intent?.action == Intent.ACTION_SEND) {
            val str = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (str != null) {
                when (val fragment = currentFragment) {
                    is BrowserFragment -> {
                        analyticsHelper.sendEvent(
                            "browser",
                            "link_shared",
                            str.getUrlKey(),
                            null,
                            "link_shared"
                        )
                        fragment.loadPage(str, fromOutside = true)
                    }
                    else -> {
                        analyticsHelper.sendEvent(
                            "next",
                            "click",
                            "file_open",
                            null,
                            "notific_click"
                        )
                        // Switches to the browser tab and retries after 200 ms. If BrowserFragment
                        // is still not current, it retries again, and each pass sends the
                        // analytics event once more.
                        navigation.selectedItemId = R.id.navigation_browser
                        Handler().postDelayed({
                            checkIntent(intent)
                        }, 200)
                    }
                }
            }
        }
    }

    override fun permissionGranted() {
        // Only the two browser fragments are re-bound and flagged. For any other current fragment
        // the call does nothing.
        when (val fragment = currentFragment) {
            is BrowserFragment -> {
                fragment.bind()
                fragment.permissionGranted = true
            }
            is NewBrowserFragment -> {
                fragment.bind()
                fragment.permissionGranted = true
            }
        }
    }

    private fun hideMenu() {
        // Indices follow menu order. Item 2 is hidden before item 0.
        navigation.menu.getItem(2).isVisible = false
        navigation.menu.getItem(0).isVisible = false
        initYoutubeDl()
    }

    private fun initYoutubeDl() {
        // Instance YoutubeDL
        try {
            // If init throws YoutubeDLException, the update step is skipped.
            YoutubeDL.getInstance().init(application)
            updateYoutubeDl()
        } catch (e: YoutubeDLException) {
        }
    }

    private fun updateYoutubeDl() {
        // The update runs on a new thread, and both its result and any error are ignored.
        val disposable = Observable.fromCallable {
            YoutubeDL.getInstance().updateYoutubeDL(application)
        }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {})
        disposable.addTo(CompositeDisposable())
    }

    override fun permissionDenied() {
        if (permissionShown)
            return
        permissionShown = true
        val dialog = PermissionDialogFragment.newInstance()
        dialog.setListener(this)
        // The canonical class name serves as the fragment manager tag for the dialog.
        dialog.show(supportFragmentManager, PermissionDialogFragment::class.java.canonicalName)
    }

    override fun showPermissionRequest() {
        checkPermission()
    }

    override fun firstTabSelected() {
        // Like the other tab callbacks, this goes through selectedItemId, so the listener's
        // branch, with its analytics and side effects, runs.
        navigation.selectedItemId = R.id.navigation_browser
    }

    override fun secondTabSelected() {
        navigation.selectedItemId = R.id.files
    }

    override fun closeActivity() {
        finish()
    }

    override fun mustCheckPermission() {
        checkPermission()
    }

    /**
     * Reuses the browser-tab selection.
     */
    override fun showSearchPage() {
        firstTabSelected()
    }

    override fun showEditMode(show: Boolean) {
        if (show) {
            val layout = findViewById<LinearLayout>(R.id.editMenu)
            layout.visibility = View.VISIBLE
        }
        else {
            val layout = findViewById<LinearLayout>(R.id.editMenu)
            layout.visibility = View.GONE
        }
    }

    override fun hideBadge() {
        badge?.isVisible = false
    }

    override fun goToDownloads() {
        changeFragment(DownloadsFragment())
        // Also selects the downloads item, so the bottom bar shows the tab that matches the
        // content.
        navigation.selectedItemId = R.id.menu_item_downloads
    }

    override fun showFilesTooltip() {
        val circle = findViewById<ImageView>(R.id.navigationCircle)
        val imageLayoutParams = circle.layoutParams as FrameLayout.LayoutParams
        // Margins are set before the views become visible, so they are drawn at the computed
        // positions.
        imageLayoutParams.leftMargin = getCirclePosition()

        val animation = AnimationUtils.loadAnimation(this, R.anim.floating_animation_vertical)
        val layout = findViewById<RelativeLayout>(R.id.filesTooltip)
        // The floating animation is attached to the tooltip layout. closeTooltip clears it again.
        layout.animation = animation

        val filesTooltip = findViewById<RelativeLayout>(R.id.filesTooltip)
        val layoutParams = filesTooltip.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin = getTooltipPosition()
        filesTooltip.visibility = View.VISIBLE
        circle.visibility = View.VISIBLE
    }

    override fun showBadge() {
        badge?.isVisible = true
    }

    private fun closeTooltip() {
        val circle = findViewById<ImageView>(R.id.navigationCircle)
        circle.visibility = View.GONE
        val filesTooltip = findViewById<RelativeLayout>(R.id.filesTooltip)
        // Clearing the animation before hiding stops the floating effect from continuing on the
        // hidden view.
        filesTooltip.animation = null
        filesTooltip.visibility = View.GONE
    }
}
