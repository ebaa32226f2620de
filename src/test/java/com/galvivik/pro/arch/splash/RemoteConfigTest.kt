/*
 * Drives the splash screen's connectivity path against remote-config values read from a temporary
 * JSON file, whose path goes in the FirebaseRemoteConfig.SOURCE system property. config() writes
 * that file, and connect() fires the connectivity callback and waits for the activity that
 * follows. clearSource() removes the property after each test so values don't carry over. The
 * tests check which screen opens and what the config switches off.
 */
package com.galvivik.pro.arch.splash

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import com.galvivik.pro.App
import com.galvivik.pro.AppTest
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.arch.onboarding.OnboardingActivity
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.helper.DbNotificationsHelper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

class RemoteConfigTest : AppTest() {

    private fun config(onboarding: Boolean) = File.createTempFile("config", ".json").apply {
        // pushAbandonedFile's value is a string holding an escaped JSON object, not a nested
        // object.
        writeText("""{"howToMainShow": true, "pushAbandonedFile": "{\"enabled\": false}",
            "tutorialPlayVideo": true, "OnboardingShowOnStart": $onboarding}""")
        System.setProperty(FirebaseRemoteConfig.SOURCE, path)
    }

    /** Calls the connectivity callback on the splash screen and returns the activity it opens. */
    private fun connect(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The result is discarded, so the later wait reports only what onConnect opens.
        startedActivity(splash)
        SplashConnectableListener(splash).onConnect()
        return waitFor { startedActivity(splash) }
    }

    @After
    fun clearSource() {
        System.clearProperty(FirebaseRemoteConfig.SOURCE)
    }

    @Test
    fun configDisablesPushesAndOpensOnboarding() {
        config(onboarding = true)
        val db = koin<DbNotificationsHelper>()
        db.writableDatabase.execSQL("INSERT INTO notifications (id) VALUES (?)", arrayOf(7))
        App.notifications = db.getNotifications()
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 7 equals the inserted notification row's id; after connecting, both that
        // alarm and the row must be gone.
        val alarm = PendingIntent.getActivity(app, 7, app.intentOf(MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 3_600_000, alarm)

        assertEquals(OnboardingActivity::class.java.name, connect())
        assertTrue(koin<Authentication>().showHowTo())
        assertEquals(false, App.notificationRemoteConfig?.enabled)
        assertTrue(App.showTooltips)
        assertNull(shadowOf(alarms).peekNextScheduledAlarm())
        assertTrue(db.getNotifications().isEmpty())
    }

    @Test
    fun shownOnboardingOrAnOffFlagOpensMain() {
        config(onboarding = false)
        assertEquals(MainActivity::class.java.name, connect())
        config(onboarding = true)
        koin<Authentication>().onboardingShown()
        assertEquals(MainActivity::class.java.name, connect())
    }

    @Test
    fun unreadableSourceOpensNothing() {
        System.setProperty(FirebaseRemoteConfig.SOURCE, "/no/such/config.json")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        startedActivity(splash)
        // Starts a separate fetch only to get a task to wait on; it reads the same missing path as
        // the app's own fetch.
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        SplashConnectableListener(splash).onConnect()
        waitFor { task.isComplete.takeIf { it } }
        // Twenty rounds of idling with 10 ms sleeps give any late main-thread step a chance to
        // start an activity before the check that none did.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(!task.isSuccessful)
        assertNull(startedActivity(splash))
    }
}
