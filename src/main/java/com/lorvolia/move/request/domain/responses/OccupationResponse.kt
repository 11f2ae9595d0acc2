/*
 * Carries occupations read from the "data" key, while the other list responses here read
 * "records".
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.move.request.domain.models.Occupation
import com.google.gson.annotations.SerializedName

data class OccupationResponse (@SerializedName("data")val occupations : List<Occupation>  , val total: Int)
