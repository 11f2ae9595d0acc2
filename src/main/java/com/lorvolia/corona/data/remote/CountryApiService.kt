/*
 * Declares Retrofit reads for country records and for article statistics by country and continent,
 * each emitted once through an RxJava Single.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.responses.CountryStatsResponse

import io.reactivex.Single

import java.util.ArrayList

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CountryApiService
{
    // The id fills the path segment, and lang is appended as a query only when it is non-null.
    @GET("countries/{_id}")
    fun getCountry(@Query("lang") language : String?, @Path("_id") id : String) : Single<BasicResponse<Country>>

    // Returns a bare ArrayList that is not wrapped in BasicResponse.
    @GET("places/all/countries")
    fun getAllCountries(@Query("lang") language : String?) : Single<ArrayList<Country>>

    @GET("articles/stats/continents/{id}")
    fun getContinentStats(@Path("id") code : String) : Single<BasicResponse<CountryStatsResponse>>

    // Size defaults to 300 when a Kotlin caller leaves it out.
    @GET("articles/stats/countries")
    fun getCountryStats(@Query("lang") language : String?, @Query("size") size : Int = 300) : Single<BasicResponse<CountryStatsResponse>>
}
