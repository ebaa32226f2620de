/*
 * Keeps a few app flags and the last clean-up time in a private SharedPreferences file named
 * "authentication".
 */
package com.galvivik.pro.auth

import android.content.Context

class Authentication(context: Context) {

    private val prefs = context.getSharedPreferences("authentication", Context.MODE_PRIVATE)

    /**
     * Both flags read false until they are first written.
     */
    fun showHowTo() = prefs.getBoolean(SHOW_HOW_TO, false)

    /**
     * apply writes to disk in the background, but reads see the new value at once.
     */
    fun changeShowHowTo(value: Boolean) = prefs.edit().putBoolean(SHOW_HOW_TO, value).apply()

    fun isOnboardingShown() = prefs.getBoolean(ONBOARDING_SHOWN, false)

    fun onboardingShown() = prefs.edit().putBoolean(ONBOARDING_SHOWN, true).apply()

    /** The time of the last daily log clean-up, or -1 when none was stored. */
    fun getLastCheck() = prefs.getLong(LAST_CHECK, -1L)

    fun setLastCheck(time: Long) = prefs.edit().putLong(LAST_CHECK, time).apply()

    private companion object {
        const val SHOW_HOW_TO = "show_how_to"
        const val ONBOARDING_SHOWN = "onboarding_shown"
        const val LAST_CHECK = "last_check"
    }
}
