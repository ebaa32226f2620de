/*
 * Launches the forced-update screen from onCreate and finishes itself straight away.
 * getRemoteConfigData fetches and activates Firebase Remote Config, syncs the how-to flag, stores
 * the abandoned-push config and tooltip flag on App, and then opens onboarding or main. Merlin
 * binding follows onResume/onPause. handler and merlin are touched only through safe calls, so
 * while they are null those calls do nothing.
 */
package com.galvivik.pro.arch.splash

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.novoda.merlin.Merlin
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.arch.onboarding.OnboardingActivity
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.NotificationRemoteConfig
import org.koin.android.ext.android.inject

class SplashScreenActivity: AppCompatActivity() {

    private val authentication: Authentication by inject()
    private val remoteConfig: FirebaseRemoteConfig by inject()
    private val notificationsHelper: NotificationHelper by inject()
    private val notificationsDbHelper: DbNotificationsHelper by inject()
    private val gson: Gson by inject()

    private lateinit var runnable: Runnable

    private var handler: Handler? = null
    private var merlin: Merlin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // Starting the update screen before finish() means the splash is not left on the back
        // stack behind it.
        openUpdateScreen()
        finish()
    }

    internal fun getRemoteConfigData() {
        // Passing the activity scopes the listener to its lifecycle. A failed fetch falls through,
        // and no screen is opened.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // Writes the how-to flag only when the stored value differs from the remote one.
                if (authentication.showHowTo() != remoteConfig.getBoolean("howToMainShow")) {
                    authentication.changeShowHowTo(remoteConfig.getBoolean("howToMainShow"))
                }

                // Overwrites the global config on every successful fetch.
                App.notificationRemoteConfig = gson.fromJson(remoteConfig.getString("pushAbandonedFile"),
                    NotificationRemoteConfig::class.java)

                App.showTooltips = remoteConfig.getBoolean("tutorialPlayVideo")

                App.notificationRemoteConfig?.let {
                    // When pushes are disabled and stored notifications exist, it cancels the
                    // alarm of the first entry only, then calls deleteAll. For example, with [a,
                    // b], only a's alarm is removed.
                    if(!it.enabled && !App.notifications.isNullOrEmpty()) {
                        notificationsHelper.removeAlarm(App.notifications!![0].id)
                        notificationsDbHelper.deleteAll()
                    }
                }
                // Onboarding opens only if the remote flag is true and onboarding has not been
                // shown yet; every other case goes to MainActivity.
                if(remoteConfig.getBoolean("OnboardingShowOnStart") && authentication.isOnboardingShown().not()){
                    openActivity(OnboardingActivity::class.java, true)
                } else {
                    openActivity(MainActivity::class.java, true)
                }
            }
        }
    }

    private fun openUpdateScreen() {
        startActivity(
            intentOf(ForceUpdateActivity::class.java).putExtra("url", "https://updates.example/download/apk/app-2.0.9-288.apk"))
    }

    override fun onResume() {
        super.onResume()
        // Binding in onResume pairs with the unbind in onPause, so connectivity callbacks arrive
        // only while the activity is in the foreground.
        merlin?.bind()
    }

    override fun onPause() {
        super.onPause()
        merlin?.unbind()
        handler?.removeCallbacks(runnable)
    }

}
