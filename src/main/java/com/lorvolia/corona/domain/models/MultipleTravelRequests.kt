/*
 * Wraps a mutable, replaceable list of TravelRequest entries in one object.
 */
package com.lorvolia.corona.domain.models

class MultipleTravelRequests(
    var travelRequest: ArrayList<TravelRequest>
)
