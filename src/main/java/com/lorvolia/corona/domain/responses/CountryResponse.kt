/*
 * Holds a list of Country entries as one response object.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Country

class CountryResponse(
    val countries: ArrayList<Country>
)
