// Plain stand-in for Huawei HMS analytics (com.huawei.hms.analytics), which no registry serves: the
// app switches its log on, and it records nothing.
package com.huawei.hms.analytics

object HiAnalyticsTools {

    @JvmStatic
    fun enableLog() {}
}
