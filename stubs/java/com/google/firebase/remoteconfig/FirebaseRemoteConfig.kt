// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry serves:
// only the members the app calls. It is a real config store: defaults come from an XML resource
// (<defaultsMap><entry><key/><value/></entry>), getString reads the active values, and
// fetchAndActivate fetches what the console has published and makes it active. The console is
// publish/clear below (used by tests only); nothing published leaves the defaults in force.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context) {

    private val defaults = HashMap<String, String>()
    private val activated = HashMap<String, String>()

    /**
     * Settings are ignored here; the real client applies its fetch interval and timeout.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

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

    /** Fetches the published values and activates them; true when the active values changed. */
    fun fetchAndActivate(): Task<Boolean> {
        // Completes at once without a network call, unlike the real client's asynchronous fetch.
        val fetched = synchronized(published) { HashMap(published) }
        val changed = fetched != activated
        activated.clear()
        activated.putAll(fetched)
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = activated[key] ?: defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        /** The values published on the Remote Config console, which the next fetch receives. */
        private val published = HashMap<String, String>()

        /** The console's part: publishes a value for every app that fetches afterwards. */
        @JvmStatic
        fun publish(key: String, value: String) {
            synchronized(published) { published[key] = value }
        }

        /** Withdraws every published value, so the defaults apply again. */
        @JvmStatic
        fun clear() {
            synchronized(published) { published.clear() }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext).also { instance = it }
    }
}
