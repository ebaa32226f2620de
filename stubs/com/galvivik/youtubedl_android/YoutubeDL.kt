// Plain stand-in for the maker's YoutubeDL library: init prepares its working folder under the
// app's files; the update only checks that init ran.
package com.galvivik.youtubedl_android

import android.app.Application
import java.io.File

class YoutubeDL private constructor() {
    private var folder: File? = null

    fun init(application: Application) {
        val dir = File(application.filesDir, "youtubedl-android")
        if (!dir.isDirectory && !dir.mkdirs()) throw YoutubeDLException("can't create $dir")
        folder = dir
    }

    fun updateYoutubeDL(application: Application) {
        if (folder == null) throw YoutubeDLException("init was not called")
    }

    companion object {
        private val instance = YoutubeDL()

        @JvmStatic
        fun getInstance() = instance
    }
}

class YoutubeDLException(message: String) : Exception(message)
