/*
 * Subclasses Application so that onCreate stores the running instance in a static baseInstance and
 * installs a StrictMode VM policy. Its companion object holds state shared across the process: the
 * RemoteConfig, two MutableLiveData flags, an optional callback and a derived device name.
 */
package com.lorvolia.base.core

import android.app.Application
import android.os.Build
import android.os.StrictMode
import androidx.lifecycle.MutableLiveData
import com.lorvolia.base.domain.models.RemoteConfig
import java.util.Locale

open class BaseAppController : Application() {

    companion object {
        const val KEY_EXTRAS_AUTH_TOKEN = "ExtrasAuthToken"

        var registeredGlobalCallback: (() -> Unit)? = null

        /**
         * The JvmName renames keep this property's JVM getter and setter from clashing with
         * getRemoteConfig and setRemoteConfig, which have the same signatures.
         */
        @get:JvmName("remoteConfigValue") @set:JvmName("assignRemoteConfig")
        var remoteConfig: RemoteConfig = RemoteConfig()

        fun getRemoteConfig() = remoteConfig

        fun setRemoteConfig(config: RemoteConfig) {
            remoteConfig = config
        }

        var callEndedNotification: MutableLiveData<Boolean> = MutableLiveData()

        var newChatMessageNotification: MutableLiveData<Boolean> = MutableLiveData()

        fun getDeviceName() = deviceName

        val deviceName: String
            @JvmName("deviceNameValue") get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL

                // Avoids repeating the maker. For example, manufacturer "Acme" with model "Acme
                // X1" gives "Acme X1", while model "X1" gives "Acme X1".
                return if (model.lowercase(Locale.getDefault())
                        .startsWith(manufacturer.lowercase(Locale.getDefault()))
                ) model else "$manufacturer $model"
            }

        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var baseInstance: Application
    }

    override fun onCreate() {
        super.onCreate()
        baseInstance = this

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        builder.detectFileUriExposure()
    }
}
