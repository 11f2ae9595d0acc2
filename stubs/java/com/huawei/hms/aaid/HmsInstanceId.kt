// Plain stand-in for Huawei HMS push tokens (com.huawei.hms.aaid), which no registry serves. There
// is no HMS Core on this host, so no token is issued: getToken answers with an empty token.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {

    /**
     * Both arguments are ignored.
     */
    fun getToken(appId: String, scope: String): String = ""

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId()
    }
}
