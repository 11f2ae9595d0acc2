/*
 * Carries the move reasons read from the "records" key, with their total count.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.move.request.domain.models.MoveReason
import com.google.gson.annotations.SerializedName

data class MoveReasonResponse(@SerializedName("records") val reasons : List<MoveReason>, val total : Int)
