// Plain stand-in for Huawei HMS analytics (com.huawei.hms.analytics), which no registry serves: it
// keeps the log switch the app sets and records nothing.
package com.huawei.hms.analytics

object HiAnalyticsTools {

    var isLogEnabled = false
        private set

    @JvmStatic
    fun enableLog() {
        isLogEnabled = true
    }
}
