/*
 * Bridges Merlin connectivity callbacks to the splash activity: each connect triggers a
 * remote-config fetch.
 */
package com.galvivik.pro.arch.splash

import com.novoda.merlin.Connectable

internal class SplashConnectableListener(private val activity: SplashScreenActivity) : Connectable {

    override fun onConnect() {
        activity.getRemoteConfigData()
    }

}
