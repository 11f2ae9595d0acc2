/*
 * Groups five lookup lists in one object, so one parsed JSON document fills all of them:
 * occupations, move reasons, plate sources, areas and transportation types, each wrapped in a
 * BasicResponse.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.models.MoveArea
import com.lorvolia.move.request.domain.models.MoveReason
import com.lorvolia.move.request.domain.models.Occupation
import com.lorvolia.move.request.domain.models.PlateSource
import com.lorvolia.move.request.domain.models.TransportationType
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Gson reads each property from the key in its SerializedName, not from the property name. The
 * property names can change freely, but each annotation string must match the key in the JSON
 * being parsed.
 */
class ConfigDataResponse constructor(@SerializedName("occupation") val occupations: BasicResponse<ArrayList<Occupation>>,
                                     @SerializedName("moveReason") val moveReasons: BasicResponse<ArrayList<MoveReason>>,
                                     @SerializedName("plateSourc") val plateSources: BasicResponse<ArrayList<PlateSource>>,
                                     @SerializedName("areas") val moveAreas: BasicResponse<ArrayList<MoveArea>>,
                                     @SerializedName("transportation") val transportationTypes: BasicResponse<ArrayList<TransportationType>>)
