/*
 * Gson target for global update articles under the key "globalUpdates", with a total and a
 * language that defaults to "en".
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Article
import com.google.gson.annotations.SerializedName

class GlobalUpdatesResponse {
    @SerializedName("total")
    var totalCount: Int = 0
        private set

    @SerializedName("globalUpdates")
    val articles: ArrayList<Article> = arrayListOf()

    @SerializedName("lang")
    val language: String = "en"
}
