/*
 * Keeps analytics events in one SQLite table, one row per event with its time in milliseconds.
 * AnalyticsHelper adds the rows, and deleteAllLogs empties the table.
 */
package com.galvivik.pro.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The analytics events, stored until MainActivity's daily clean-up deletes them. */
class DbLogHelper(context: Context) : SQLiteOpenHelper(context, "logs.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, " +
                    "category TEXT, action TEXT, label TEXT, value INTEGER, name TEXT)"
        )
    }

    /**
     * With the schema at version 1, there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun addLog(category: String, action: String, label: String?, value: Long?, name: String?) {
        val row = ContentValues()
        row.put("time", System.currentTimeMillis())
        row.put("category", category)
        row.put("action", action)
        row.put("label", label)
        // A null argument is stored as SQL NULL.
        row.put("value", value)
        row.put("name", name)
        // The first use opens the database, which creates the table through onCreate.
        writableDatabase.insert(TABLE, null, row)
    }

    fun deleteAllLogs() {
        writableDatabase.delete(TABLE, null, null)
    }

    companion object {
        const val TABLE = "logs"
    }
}
