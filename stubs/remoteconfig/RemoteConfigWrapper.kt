/*
 * Stand-in for the remote config service, which can't be had here. Its values come from the file
 * remote_config.properties beside this one (or the file named by the system property
 * remote.config.file): a fetch reads the file, and only then do its values answer, as fetched
 * values are activated.
 */
package ru.yandex.afisha

import android.app.Activity
import java.io.File
import java.io.InputStream
import java.util.Properties

class RemoteConfigWrapper {

    private var values = Properties()

    val config = Config()

    /** Null until a fetch has brought a value for the key. */
    fun getString(key: String): String? = values.getProperty(key)

    /** What to run when a fetch has completed. */
    class CompletionListener(val onComplete: () -> Unit)

    inner class Config {
        /** A fetch of the config. */
        fun fetch(): Fetch = Fetch()
    }

    inner class Fetch {
        /** Fetches and activates the values, then runs the listener on the activity's thread. */
        fun addOnCompleteListener(activity: Activity, listener: CompletionListener) {
            Thread {
                val fetched = Properties()
                open()?.use { stream -> fetched.load(stream.reader(Charsets.UTF_8)) }
                activity.runOnUiThread {
                    values = fetched
                    listener.onComplete()
                }
            }.start()
        }
    }

    private fun open(): InputStream? {
        val file = System.getProperty("remote.config.file")
        return if (file != null) File(file).inputStream()
        else RemoteConfigWrapper::class.java.getResourceAsStream("/remote_config.properties")
    }
}
