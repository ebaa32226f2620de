/*
 * Walks the onboarding and permission screens and checks where each button leads and what it logs.
 * page() idles the main looper and then finds the fragment ViewPager2 shows for the current item,
 * so clicks go to the visible page. The permission tests build OnboardingPermissionActivity, press
 * next to trigger the request, and feed the answer through answerPermission. Expected event lists
 * are compared in order.
 */
package com.galvivik.pro.arch.onboarding

import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.galvivik.pro.AppTest
import com.galvivik.pro.R
import com.galvivik.pro.arch.howTo.HowToFragmentsListener
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.auth.Authentication
import com.rd.PageIndicatorView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class OnboardingTest : AppTest() {

    private fun onboarding(intent: Intent? = null) =
        Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()

    private fun OnboardingActivity.page(): View {
        ShadowLooper.idleMainLooper()
        val pager = findViewById<ViewPager2>(R.id.viewPager)
        // FragmentStateAdapter tags each page fragment "f" followed by its item id; with default
        // item ids that is the position, so item 2 is found as "f2".
        return supportFragmentManager.findFragmentByTag("f${pager.currentItem}")!!.requireView()
    }

    @Test
    fun nextWalksThreePagesThenOpensPermissionScreen() {
        val activity = onboarding()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val indicator = activity.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(3, indicator.count)
        // Launching onboarding marks it shown at once, before any button is pressed.
        assertTrue(koin<Authentication>().isOnboardingShown())

        activity.page().findViewById<View>(R.id.next).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(1, indicator.selection)
        // The second page uses a differently named button, new_next, for the same step.
        activity.page().findViewById<View>(R.id.new_next).performClick()
        assertEquals(2, pager.currentItem)
        // Nothing is started before the last page.
        assertEquals(null, startedActivity(activity))

        activity.page().findViewById<View>(R.id.next).performClick()
        // Next on the last page opens the permission screen and logs both a next and a close for
        // page 3.
        assertEquals(OnboardingPermissionActivity::class.java.name, startedActivity(activity))
        assertEquals(listOf("onboarding_1_screen_next", "onboarding_2_screen_next",
            "onboarding_3_screen_next", "onboarding_3_screen_close"), events())
    }

    @Test
    fun closeInTutorialModeOpensMain() {
        // With dontOpenPermissions, close goes straight to MainActivity, and the events carry the
        // tutorial prefix instead of onboarding.
        val activity = onboarding(Intent().putExtra("dontOpenPermissions", true))
        activity.page().findViewById<View>(R.id.close).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity(activity))
        assertEquals(listOf("tutorial_1_screen_close"), events())
    }

    @Test
    fun extraPagesForwardTapsToTheirListener() {
        val activity = onboarding()
        // These two pages are not in the pager, so each is added alone over the content view, with
        // a listener that records taps.
        for (page in listOf(OnboardingSecondFBFragment.newInstance(), OnboardingFourthFragment.newInstance())) {
            val taps = mutableListOf<String>()
            val listener = object : HowToFragmentsListener {
                override fun close() { taps += "close" }
                override fun next() { taps += "next" }
            }
            // Each class declares its own listener property, so the when branch smart-casts before
            // assigning.
            when (page) {
                is OnboardingSecondFBFragment -> page.listener = listener
                is OnboardingFourthFragment -> page.listener = listener
            }
            // commitNow creates the view synchronously, so the clicks below find their buttons.
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page as Fragment).commitNow()
            for (id in listOf(R.id.close, R.id.next, R.id.new_next)) page.requireView().findViewById<View>(id).performClick()
            // close maps to close, while both next and new_next map to next.
            assertEquals(listOf("close", "next", "next"), taps)
        }
    }

    @Test
    fun permissionScreenCancelOpensMain() {
        val activity = Robolectric.buildActivity(OnboardingPermissionActivity::class.java).setup().get()
        val description = activity.findViewById<TextView>(R.id.description).text
        // The description must be styled text: the bold markup was turned into spans, not shown as
        // literal tags.
        assertTrue(description is Spanned && "<b>" !in description.toString())
        activity.findViewById<View>(R.id.cancel).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity(activity))
    }

    /**
     * Pressing next on the permission screen is what issues the runtime permission request.
     */
    private fun askForPermission() = Robolectric.buildActivity(OnboardingPermissionActivity::class.java).setup().get()
        .apply { findViewById<View>(R.id.next).performClick() }

    @Test
    fun grantedPermissionOpensMain() {
        val activity = askForPermission()
        answerPermission(activity, granted = true)
        assertEquals(listOf("access_to_media_allow"), events())
        assertEquals(MainActivity::class.java.name, startedActivity(activity))
    }

    @Test
    fun deniedPermissionShowsTheDialogOnceWhoseButtonAsksAgain() {
        val activity = askForPermission()
        answerPermission(activity, granted = false)
        ShadowLooper.idleMainLooper()
        val tag = PermissionDialogFragment::class.java.canonicalName
        val dialog = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        assertNotNull(dialog.dialog)

        // A second denial logs again but must not stack a second dialog.
        answerPermission(activity, granted = false)
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is PermissionDialogFragment })
        assertEquals(listOf("access_to_media_deny", "access_to_media_deny"), events())

        // Granted before the dialog's button asks again, so that request succeeds, the dialog is
        // dismissed and MainActivity opens.
        grantPermission()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isAdded)
        assertEquals(MainActivity::class.java.name, startedActivity(activity))
    }
}
