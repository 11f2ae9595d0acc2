/*
 * Named region with an optional Location, which defaults to null.
 */
package com.lorvolia.corona.domain.models

import com.lorvolia.corona.domain.services.models.Location

class Region(
    val name: String,
    val location: Location? = null
)
