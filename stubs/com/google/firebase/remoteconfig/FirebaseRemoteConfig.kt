// Stand-in for the remote-config service (Firebase is not served). fetchAndActivate() reads one
// JSON object of key -> value from the file or localhost URL named by the system property
// "remoteconfig.source"; when that is missing or can't be read the task fails and nothing is activated.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var values = mapOf<String, Any>()

    fun fetchAndActivate(): Task<Boolean> {
        val result = TaskCompletionSource<Boolean>()
        Thread {
            try {
                val source = System.getProperty(SOURCE) ?: throw IOException("$SOURCE is not set")
                val text = if ("://" in source) URL(source).readText() else File(source).readText()
                val json = JSONObject(text)
                values = json.keys().asSequence().associateWith { json.get(it) }
                result.setResult(true)
            } catch (e: Exception) {
                result.setException(e)
            }
        }.start()
        return result.task
    }

    /**
     * Only "true", in any case, reads as true here, whereas Firebase also accepts 1, t, yes, y and
     * on.
     */
    fun getBoolean(key: String) = (values[key]?.toString() ?: "").toBoolean()

    fun getString(key: String) = values[key]?.toString() ?: ""

    companion object {
        const val SOURCE = "remoteconfig.source"
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance() = shared
    }
}
