/*
 * Declares Retrofit reads for places, a paged list and a single place fetched by id. In the list
 * call, the reportedOn, closeOn, openOn and status filters are dropped from the query when they
 * are null.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.Place
import com.lorvolia.corona.domain.responses.PlacesResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface PlacesApiService
{
	//region | PLACES
	@GET("places")
	fun get(@Query("reportedOn") reportedOn : String?,
	        @Query("closeOn")    closeOn   : String?,
	        @Query("openOn")     openOn    : String?,
	        @Query("status")     status    : String?,
	        @Query("size")       size      : Int,
	        @Query("page")       page      : Int) : Single<BasicResponse<PlacesResponse>>

	// Overloads get with only an id, which becomes the path segment.
	@GET("places/{_id}")
	fun get(@Path("_id") id : String) : Single<BasicResponse<Place>>
	//endregion
}
