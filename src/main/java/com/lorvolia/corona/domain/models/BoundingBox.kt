/*
 * Pairs the north-east and south-west LatLng corners of a map rectangle.
 */
package com.lorvolia.corona.domain.models

import com.google.android.gms.maps.model.LatLng

class BoundingBox(val northEast: LatLng, val southWest: LatLng)
