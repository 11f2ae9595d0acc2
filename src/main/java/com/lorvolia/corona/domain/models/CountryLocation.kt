/*
 * Holds a country code, name and coordinates, each defaulting to empty or zero.
 */
package com.lorvolia.corona.domain.models

import com.google.gson.annotations.SerializedName

class CountryLocation(@SerializedName("country") val code: String ="",
                      val latitude: Double = 0.0, val longitude: Double = 0.0,
                      val name: String = "")
