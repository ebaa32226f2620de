/*
 * Cancels an alarm that was set for a notification that opens MainActivity.
 */
package com.galvivik.pro.helper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.extensions.intentOf

class NotificationHelper(private val context: Context) {

    /** Cancels the alarm of the notification with this id, and its PendingIntent. */
    fun removeAlarm(id: Int) {
        val intent = context.intentOf(MainActivity::class.java).putExtra("local_notif_state", 1)
        // FLAG_NO_CREATE only looks up an existing PendingIntent with the same request code and an
        // equal intent; when there is none, there is nothing to cancel.
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
        pendingIntent.cancel()
    }
}
