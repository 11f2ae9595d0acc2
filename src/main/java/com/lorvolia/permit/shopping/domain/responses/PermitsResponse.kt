/*
 * Gson maps the reply's "records" array into a list of permits, and nothing else.
 */
package com.lorvolia.permit.shopping.domain.responses

import com.lorvolia.permit.shopping.domain.models.Permit
import com.google.gson.annotations.SerializedName

data class PermitsResponse(
    @SerializedName("records") val permits: List<Permit>
)
