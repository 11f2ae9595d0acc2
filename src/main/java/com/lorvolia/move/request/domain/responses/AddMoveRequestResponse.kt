/*
 * Pairs a list of move requests with a total count in one immutable value.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.move.request.domain.models.MoveRequest

import java.util.ArrayList

data class AddMoveRequestResponse (val moveRequests :ArrayList<MoveRequest>,val total : Int)
