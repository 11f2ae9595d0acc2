/*
 * Wraps the article service for two kinds of content, press releases and global updates, each
 * offered as a paged list and as a single item fetched by id. Every method creates a new service
 * instance via ApiManger with the token captured at construction. It subscribes on the IO
 * scheduler and observes on the main thread, so subscribers receive results on the UI thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.ArticleApiService
import com.lorvolia.corona.domain.models.ArticleDetail
import com.lorvolia.corona.domain.responses.ArticleResponse
import com.lorvolia.corona.domain.responses.GlobalUpdatesResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ArticlesRepository : BaseRepository() {

    /**
     * This is the paged overload, defaulting to page 0 and size 3, with text and createdAt passed
     * on as filters and left null when unused.
     */
    fun getPressRelease(language: String? = null, text: String? = null, createdAt: String? = null, size: Int = 3, page: Int = 0): Single<BasicResponse<ArticleResponse>> {
        return ApiManger.newRequest(ArticleApiService::class.java, token)
                .get(language, text, createdAt, size, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unlike the press release list, this takes no text or createdAt filter, only language and
     * paging, with the same defaults of size 3 and page 0.
     */
    fun getGlobalUpdates(language: String? = null, size: Int = 3, page: Int = 0): Single<BasicResponse<GlobalUpdatesResponse>> {
        return ApiManger.newRequest(ArticleApiService::class.java, token)
                .getGlobalUpdates(language, size, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This shares its name with the paged method, and Kotlin picks this overload when a String id
     * is the first argument. It yields the ArticleDetail directly rather than inside a
     * BasicResponse.
     */
    fun getPressRelease(id: String, language: String? = null): Single<ArticleDetail> {
        return ApiManger.newRequest(ArticleApiService::class.java, token)
                .get(id, language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This is the single-item counterpart of getGlobalUpdates, fetching one entry by id and
     * yielding the same ArticleDetail type as the press release lookup.
     */
    fun getGlobalUpdate(id: String, language: String? = null): Single<ArticleDetail> {
        return ApiManger.newRequest(ArticleApiService::class.java, token)
                .getGlobalUpdate(id, language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
