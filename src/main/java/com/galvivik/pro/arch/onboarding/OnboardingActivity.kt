/*
 * Runs a three-page onboarding pager whose pages report Close and Next taps back to this activity
 * through the listener interface; the activity logs an analytics event and then either moves the
 * pager on or leaves. The launching intent's boolean extra decides the mode. When it is true,
 * events use the tutorial category and leaving opens MainActivity. Otherwise events use the
 * onboarding category and leaving opens OnboardingPermissionActivity. The adapter wires each
 * page's listener when it creates the page, and a page-change callback keeps the dot indicator in
 * step with the visible page.
 */
package com.galvivik.pro.arch.onboarding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galvivik.pro.R
import com.galvivik.pro.arch.howTo.HowToFragmentsListener
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.AnalyticsHelper
import kotlinx.android.synthetic.main.activity_onboarding.*
import org.koin.android.ext.android.inject

class OnboardingActivity : AppCompatActivity(), HowToFragmentsListener {
    val authentication: Authentication by inject()
    val analyticsHelper: AnalyticsHelper by inject()

    /**
     * Stays null when the intent has no extras. Only an explicit true selects tutorial mode,
     * because both null and false fail the checks in close() and next().
     */
    private var dontOpenPermissions: Boolean? = null
    private val intentKey = "dontOpenPermissions"

    private val instaAppOnBoardingCount = 4
    private val fbAppOnBoardingCount = 5
    /**
     * Number of pages shown. The adapter's item count, the indicator count and the last-page test
     * in next() all read it, so they change together.
     */
    private val oldAppOnBoardingCount = 3


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        intent?.let {
            // getBoolean falls back to false when extras exist but lack the key; the safe call
            // leaves the field null when there are no extras at all.
            dontOpenPermissions = it.extras?.getBoolean(intentKey, false)
        }

        // Runs on every onCreate, including when the activity is recreated.
        authentication.onboardingShown()

        viewPager.adapter = Adapter()
        // This callback copies each newly selected position into the indicator, whether the change
        // came from a swipe or from next() setting currentItem.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                pageIndicatorView.selection = position
            }
        })

        // Matches getItemCount so the number of dots equals the number of pages.
        pageIndicatorView.count = oldAppOnBoardingCount
    }

    /**
     * Logs a close event named after the page currently shown, then leaves. next() also calls this
     * on the last page, so finishing the pager is logged as a close from that page.
     */
    override fun close() {
        if(dontOpenPermissions != null && dontOpenPermissions != false) {
            when(viewPager.currentItem) {
                0 -> {
                    analyticsHelper.sendEvent("tutorial", "close", "1_t_screen", null, "tutorial_1_screen_close")
                }
                1 -> {
                    analyticsHelper.sendEvent("tutorial", "close", "2_t_screen", null, "tutorial_2_screen_close")
                }
                2 -> {
                    analyticsHelper.sendEvent("tutorial", "close", "3_t_screen", null, "tutorial_3_screen_close")
                }
                3 -> {
                    analyticsHelper.sendEvent("tutorial", "close", "4_t_screen", null, "tutorial_4_screen_close")
                }
                4 -> {
                    analyticsHelper.sendEvent("tutorial", "close", "5_t_screen", null, "tutorial_5_screen_close")
                }
            }
        } else {
            when(viewPager.currentItem) {
                0 -> {
                    analyticsHelper.sendEvent("onboarding", "close", "1_o_screen", null, "onboarding_1_screen_close")
                }
                1 -> {
                    analyticsHelper.sendEvent("onboarding", "close", "2_o_screen", null, "onboarding_2_screen_close")
                }
                2 -> {
                    analyticsHelper.sendEvent("onboarding", "close", "3_o_screen", null, "onboarding_3_screen_close")
                }
                3 -> {
                    analyticsHelper.sendEvent("onboarding", "close", "4_o_screen", null, "onboarding_4_screen_close")
                }
                4 -> {
                    analyticsHelper.sendEvent("onboarding", "close", "5_o_screen", null, "onboarding_5_screen_close")
                }
            }
        }

        // Uses the same true-only test as above: tutorial mode goes to MainActivity, and null or
        // false leads to the permission screen.
        if(dontOpenPermissions != null && dontOpenPermissions != false) {
            openActivity(this, MainActivity::class.java, true)
        } else {
            openActivity(this, OnboardingPermissionActivity::class.java, true)
        }
    }

    /**
     * The event is sent before the pager moves, so it names the page the user tapped on rather
     * than the page that follows.
     */
    override fun next() {
        if(dontOpenPermissions != null && dontOpenPermissions != false) {
            when(viewPager.currentItem) {
                0 -> {
                    analyticsHelper.sendEvent("tutorial", "next", "1_t_screen", null, "tutorial_1_screen_next")
                }
                1 -> {
                    analyticsHelper.sendEvent("tutorial", "next", "2_t_screen", null, "tutorial_2_screen_next")
                }
                2 -> {
                    analyticsHelper.sendEvent("tutorial", "next", "3_t_screen", null, "tutorial_3_screen_next")
                }
                3 -> {
                    analyticsHelper.sendEvent("tutorial", "next", "4_t_screen", null, "tutorial_4_screen_next")
                }
                4 -> {
                    analyticsHelper.sendEvent("tutorial", "next", "5_t_screen", null, "tutorial_4_screen_next")
                }
            }
        } else {
            when(viewPager.currentItem) {
                0 -> {
                    analyticsHelper.sendEvent("onboarding", "next", "1_o_screen", null, "onboarding_1_screen_next")
                }
                1 -> {
                    analyticsHelper.sendEvent("onboarding", "next", "2_o_screen", null, "onboarding_2_screen_next")
                }
                2 -> {
                    analyticsHelper.sendEvent("onboarding", "next", "3_o_screen", null, "onboarding_3_screen_next")
                }
                3 -> {
                    analyticsHelper.sendEvent("onboarding", "next", "4_o_screen", null, "onboarding_4_screen_next")
                }
                4 -> {
                    analyticsHelper.sendEvent("onboarding", "next", "5_o_screen", null, "onboarding_5_screen_next")
                }
            }
        }

        // With 3 pages the last index is 2. From page 0 or 1 the pager advances by one. On page 2,
        // close() runs instead: it logs a close for page 2 and navigates away.
        if(viewPager.currentItem != oldAppOnBoardingCount - 1) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else {
            close()
        }
    }

    // =========================================================================================
    // =========================================================================================
    // INNER CLASS
    // =========================================================================================
    // =========================================================================================

    inner class Adapter : FragmentStateAdapter(this@OnboardingActivity) {

        override fun getItemCount(): Int {
            return oldAppOnBoardingCount
        }

        /**
         * Positions 0 and 1 map to the first and second pages, and every other position maps to
         * the third. Each new page gets this activity as its listener, so its buttons call close()
         * and next() here.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> {
                    val f = OnboardingFirstFragment.newInstance()
                    f.listener = this@OnboardingActivity
                    f
                }
                1 -> {
                    val f = OnboardingSecondFragment.newInstance()
                    f.listener = this@OnboardingActivity
                    f
                }
                else -> {
                    val f = OnboardingThirdFragment.newInstance()
                    f.listener = this@OnboardingActivity
                    f
                }
            }
        }
    }
}
