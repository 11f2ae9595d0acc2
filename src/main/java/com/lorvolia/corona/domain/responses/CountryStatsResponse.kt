/*
 * Holds a list of CountryStats entries as one response object.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.CountryStats

class CountryStatsResponse(
    val countries: ArrayList<CountryStats>
)
