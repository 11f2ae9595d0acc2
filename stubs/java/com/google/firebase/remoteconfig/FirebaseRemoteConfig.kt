// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry serves:
// only the members the app calls. It is a real config store: defaults come from an XML resource
// (<defaultsMap><entry><key/><value/></entry>), getString reads the active values, and a fetch asks
// the Remote Config server, which this build has none of, so the fetch fails and the defaults stay
// active.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {

    private val defaults = HashMap<String, String>()
    private val activated = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parsed = HashMap<String, String>()
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) parsed[key] = value ?: ""
                    if (parser.name == "entry") { key = null; value = null }
                    tag = null
                }
            }
        }
        parser.close()
        defaults.clear()
        defaults.putAll(parsed)
        return Tasks.forResult(null)
    }

    /**
     * Fetches from the Remote Config server and activates what it sent. No such server is part of
     * this build, so the task fails; the active values and the defaults are left as they are.
     */
    fun fetchAndActivate(): Task<Boolean> =
        Tasks.forException(FirebaseRemoteConfigException("No Remote Config server is reachable (minimum fetch interval ${settings.minimumFetchIntervalInSeconds} s)"))

    fun getString(key: String): String = activated[key] ?: defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext).also { instance = it }
    }
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
