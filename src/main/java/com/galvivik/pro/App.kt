/*
 * Starts the Koin container when the process starts and keeps a few values in the App companion
 * that the rest of the app reads and writes. Each helper below is a single instance, built when it
 * is first requested. App.onCreate itself requests DbNotificationsHelper right away, to load the
 * stored notifications into App.notifications.
 */
package com.galvivik.pro

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbLogHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.DownloadHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.NotificationObject
import com.galvivik.pro.model.NotificationRemoteConfig
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                single { Authentication(androidContext()) }
                single { FirebaseRemoteConfig.getInstance() }
                single { NotificationHelper(androidContext()) }
                single { DbNotificationsHelper(androidContext()) }
                single { Gson() }
                single { DbLogHelper(androidContext()) }
                // get() resolves the DbLogHelper single above, so the event log and DbLogHelper
                // share one database helper.
                single { AnalyticsHelper(get()) }
                single { DownloadHelper(androidContext()) }
            })
        }
        // This must come after startKoin, because get() only resolves once Koin has started; the
        // query runs on the main thread during app start.
        notifications = get<DbNotificationsHelper>().getNotifications()
    }

    companion object {
        var notificationRemoteConfig: NotificationRemoteConfig? = null
        var showTooltips = false
        var notifications: List<NotificationObject>? = null
        /**
         * DownloadHelper posts true here each time a download completes.
         */
        val downloaded = MutableLiveData<Boolean>()
    }
}
