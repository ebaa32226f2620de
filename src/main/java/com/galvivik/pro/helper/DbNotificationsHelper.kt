/*
 * Keeps the ids of local notifications in a single-column SQLite table; App reads all of them once
 * at start.
 */
package com.galvivik.pro.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galvivik.pro.model.NotificationObject

/** The local notifications that have an alarm set. */
class DbNotificationsHelper(context: Context) : SQLiteOpenHelper(context, "notifications.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The sequence ends at the first moveToNext that returns false, so the list holds every row in
     * id order; use closes the cursor afterwards.
     */
    fun getNotifications(): List<NotificationObject> =
        readableDatabase.query(TABLE, arrayOf("id"), null, null, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) NotificationObject(cursor.getInt(0)) else null }.toList()
        }

    fun deleteAll() {
        writableDatabase.delete(TABLE, null, null)
    }

    companion object {
        const val TABLE = "notifications"
    }
}
