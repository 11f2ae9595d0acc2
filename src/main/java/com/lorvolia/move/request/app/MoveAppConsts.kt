/*
 * Holds the preferences file name, request codes for picking origin and destination places and
 * adding a vehicle, and intent extra keys.
 */
package com.lorvolia.move.request.app

object MoveAppConsts {
    const val APP_PREFS = "covid-19-move-request.prefs"

    const val REQ_CODE_PLACE_PICKER_ORIGIN: Int = 217
    const val REQ_CODE_PLACE_PICKER_DESTINATION: Int = 218
    const val REQ_CODE_ADD_VEHICLE: Int = 216

    const val EXTRAS_VEHICLE = "Car"
    const val EXTRAS_TRANSPORTATION_TYPE = "TransportationType"
    const val EXTRAS_TRANSPORTATION_ID = "TransportationId"


}
