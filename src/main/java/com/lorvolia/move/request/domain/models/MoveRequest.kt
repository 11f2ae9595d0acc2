/*
 * Holds one move request as plain fields, giving origin and destination both as text and as
 * coordinate objects.
 */
package com.lorvolia.move.request.domain.models

/**
 * Only the two coordinate fields lack defaults, so callers must pass them; moveReasonId defaults
 * to a fresh Any(), which compares by identity.
 */
data class MoveRequest(
    val _id: String = "",
    val adminComments: String = "",
    val createdAt: String = "",
    val date: String = "",
    var destination: String = "",
    var destinationCoordinates: DestinationCoordinates,
    var fromTime: String = "",
    var moveReasonId: Any = Any(),
    var origin: String = "",
    var originCoordinates: OriginCoordinates,
    val status: String = "",
    val toTime: String = "",
    val updatedAt: String = "",
    val userComments: String = "",
    val userName:String="",
    val vehicleId: String = "",
    val plateSource: String = "",
    val plateNumber: String = "",
    val plateCode: String = "",
    val originAddress:String="",
    val destinationAddress:String="",
    val transportation:String=""
)
