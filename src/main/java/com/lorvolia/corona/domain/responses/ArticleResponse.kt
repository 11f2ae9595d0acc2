/*
 * Gson target for press-release articles, their total count, and a language that stays "en" when
 * the JSON leaves it out.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Article
import com.google.gson.annotations.SerializedName

class ArticleResponse {

    @SerializedName("total")
    var totalCount: Int = 0
        private set

    @SerializedName("pressRelease")
    val articles: ArrayList<Article> = arrayListOf()

    @SerializedName("lang")
    val language: String = "en"
}
