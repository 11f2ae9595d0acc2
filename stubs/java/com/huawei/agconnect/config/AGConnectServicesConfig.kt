// Plain stand-in for Huawei AGConnect's config reader (com.huawei.agconnect.config), which no
// registry serves. This build ships no agconnect-services.json, so every path reads as empty.
package com.huawei.agconnect.config

import android.content.Context

class AGConnectServicesConfig private constructor() {

    fun getString(path: String): String = ""

    companion object {
        @JvmStatic
        fun fromContext(context: Context) = AGConnectServicesConfig()
    }
}
