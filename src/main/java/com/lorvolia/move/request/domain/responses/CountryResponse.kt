package com.lorvolia.move.request.domain.responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Wraps the list of countries found under the JSON "records" key.
 */
class CountryResponse( @SerializedName("records")val countries : ArrayList<Country>)
