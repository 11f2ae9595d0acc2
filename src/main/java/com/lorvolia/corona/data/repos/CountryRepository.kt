/*
 * Supplies country data from the remote API: the full country list, one country by id, and
 * statistics either for all countries or for one continent. Every call makes a new service via
 * ApiManger with the token stored at construction, runs on the IO scheduler and emits on the main
 * thread. A session token obtained after this repository was built is therefore not sent.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.CountryApiService
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.responses.CountryStatsResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class CountryRepository : BaseRepository() {

    /**
     * This emits a bare ArrayList rather than a BasicResponse, unlike the other methods here.
     */
    fun getAllCountries(language: String? = null): Single<ArrayList<Country>> {
        return ApiManger.newRequest(CountryApiService::class.java, token)
                .getAllCountries(language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    /**
     * Language comes first and has no default, so callers must pass it explicitly, even as null,
     * before the id.
     */
    fun getCountry(language: String?, id: String): Single<BasicResponse<Country>> {
        return ApiManger.newRequest(CountryApiService::class.java, token)
                .getCountry(language, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    fun getCountriesStats(language: String? = null): Single<BasicResponse<CountryStatsResponse>> {
        return ApiManger.newRequest(CountryApiService::class.java, token)
                .getCountryStats(language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This returns the same CountryStatsResponse type as getCountriesStats, but asks the service's
     * getContinentStats with the given continent code and sends no language.
     */
    fun getContinentCountries(code: String): Single<BasicResponse<CountryStatsResponse>> {
        return ApiManger.newRequest(CountryApiService::class.java, token)
                .getContinentStats(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
