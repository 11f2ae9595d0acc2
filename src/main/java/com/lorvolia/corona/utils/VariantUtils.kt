/*
 * Loads app settings from Firebase Remote Config into a RemoteConfig model, subscribes the device
 * to Firebase Cloud Messaging topics, and opens the store listing for rating. getConfigs fetches
 * and activates remote values and parses several JSON-valued keys with Gson. It stores the result
 * through BaseAppController.setRemoteConfig and then hands it to the caller's callback. A failed
 * fetch, or an activity that is already gone, reaches the callback as false with an empty
 * RemoteConfig.
 */
package com.lorvolia.corona.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.AppConfig
import com.lorvolia.base.domain.models.AppLinks
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import java.lang.ref.WeakReference

object VariantUtils {

    /**
     * Logging tag built from the object's toString(), used by subscribeForTopics.
     */
    val TAG = VariantUtils.toString()

    fun getConfigs(mCallback: (Boolean, RemoteConfig) -> Unit, activity: WeakReference<Activity>) {
        val mRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Cached values are reused for at least 60 seconds before the server is contacted again.
        val configSettings = FirebaseRemoteConfigSettings.Builder().
        setMinimumFetchIntervalInSeconds(60L)
            .build()
        mRemoteConfig.setConfigSettingsAsync(configSettings)
        // getString returns the defaults from this XML resource for any key the server did not
        // supply.
        val configDefault = R.xml.remote_config_defualts
        mRemoteConfig.setDefaultsAsync(configDefault)
        // The activity is held weakly; if it has already been collected, no fetch starts and the
        // callback receives false straight away.
        val currentActivity = activity.get()
        if (currentActivity == null || mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(currentActivity, object : OnCompleteListener<Boolean> {
                    override fun onComplete(task: Task<Boolean>) {

                        // task.result is true when newly fetched values were activated and false
                        // when the active ones were already current.
                        if (task.isSuccessful) {
                            Log.d("RemoteConfig", "Updated since last : ${task.result}")

                            val serverStatusData = mRemoteConfig.getString("server_status")
                            val gsonBuilder = Gson()

                            val appConfig = mRemoteConfig.getString("android_config")
                            // Each JSON key is parsed separately; if Gson throws inside this
                            // listener, the callback below is not reached.
                            val appConfigData = gsonBuilder.fromJson<AppConfig>(appConfig, AppConfig::class.java)

                            val baseUrl = mRemoteConfig.getString("public_ip_finder")
                            // This key holds a JSON array of strings, for example ["a","b"]
                            // becomes a two-element array.
                            val ipFinderData = gsonBuilder.fromJson(baseUrl, Array<String>::class.java)

                            val encryptionKey = mRemoteConfig.getString("encryption_public_key")

                            val appLinks = mRemoteConfig.getString("app_links")
                            val appLinksData = gsonBuilder.fromJson<AppLinks>(appLinks, AppLinks::class.java)

                            val messageTimeFrequency = mRemoteConfig.getString("message_time_frequency")

                            val remoteConfig = RemoteConfig(
                                serverStatusData,
                                appConfigData,
                                messageTimeFrequency,
                                appLinksData,
                                encryptionKey,
                                ipFinderData
                            )
                            // The global copy is set before the callback runs, so code triggered
                            // by the callback already sees the new values.
                            BaseAppController.setRemoteConfig(remoteConfig)
                            mCallback.invoke(task.isSuccessful, remoteConfig)
                            Log.d("RemoteConfig", "Response : $appConfig")
                        } else {
                            // On failure the callback gets an empty RemoteConfig rather than the
                            // defaults, and BaseAppController keeps whatever it held before.
                            mCallback.invoke(
                                task.isSuccessful, RemoteConfig()
                            )
                        }

                        Log.d("RemoteConfig", "Task : ${task.isSuccessful}")
                    }
                }) == null) {
            mCallback.invoke(false, RemoteConfig())
        }
    }

    /**
     * Only a successful subscription reaches onSuccessCallback, always with true; a failure is
     * only logged.
     */
    fun subscribeForTopics(topic : String, context : WeakReference<Context>? = null, onSuccessCallback : (Boolean) -> Unit) {

        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        onSuccessCallback.invoke(task.isSuccessful)
                    }
                    Log.d(TAG, "Subscribed for topics ${task.isSuccessful}")
                }
            })
    }

    fun rateThisApp(context: WeakReference<Context>, bundleId : String) {
        val uri = Uri.parse("market://details?id=$bundleId")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets a non-Activity context start this, and NO_HISTORY keeps the store screen
        // out of the history once the user leaves it.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        try {
            context.get()?.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            context.get()?.startActivity(
                Intent("android.intent.action.VIEW",
                    Uri.parse("http://play.google.com/store/apps/details?id=$bundleId")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The flag is stored even when context was already collected and nothing was started.
        AppController.getInstance().setPref("HasUserRated", true)
    }
}
