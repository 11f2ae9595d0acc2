// Plain stand-in for Huawei AGConnect crash reporting (com.huawei.agconnect.crash), which no
// registry serves: it keeps the switch the app sets and reports nothing.
package com.huawei.agconnect.crash

class AGConnectCrash private constructor() {

    var isCrashCollectionEnabled = false
        private set

    fun enableCrashCollection(enable: Boolean) {
        isCrashCollectionEnabled = enable
    }

    companion object {
        private val instance = AGConnectCrash()

        @JvmStatic
        fun getInstance() = instance
    }
}
