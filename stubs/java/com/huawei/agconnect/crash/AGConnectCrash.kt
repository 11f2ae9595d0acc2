// Plain stand-in for Huawei AGConnect crash reporting (com.huawei.agconnect.crash), which no
// registry serves: the app switches it on, and it reports nothing.
package com.huawei.agconnect.crash

class AGConnectCrash private constructor() {

    /**
     * The flag is ignored here.
     */
    fun enableCrashCollection(enable: Boolean) {}

    companion object {
        private val instance = AGConnectCrash()

        @JvmStatic
        fun getInstance() = instance
    }
}
