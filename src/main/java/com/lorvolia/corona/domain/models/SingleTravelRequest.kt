/*
 * Wraps a single, replaceable TravelRequest in one mutable property.
 */
package com.lorvolia.corona.domain.models

class SingleTravelRequest(
    var travelRequest : TravelRequest
)
