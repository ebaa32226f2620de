/*
 * Writes each event to logcat under the tag "Analytics", then stores it through DbLogHelper.
 */
package com.galvivik.pro.helper

import android.util.Log

class AnalyticsHelper(private val logHelper: DbLogHelper) {

    fun sendEvent(category: String, action: String, label: String? = null, value: Long? = null, name: String? = null) {
        Log.i("Analytics", "$category/$action label=$label value=$value name=$name")
        logHelper.addLog(category, action, label, value, name)
    }
}
