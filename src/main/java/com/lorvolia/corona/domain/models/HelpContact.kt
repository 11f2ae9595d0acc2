package com.lorvolia.corona.domain.models

import com.lorvolia.corona.domain.services.models.Location

/**
 * One entry of GET contacts; type is "hospital" or "helpline", and only hospitals carry a location.
 */
class HelpContact(
    val title: String = "",
    val contactNumber: String = "",
    val type: String = "",
    val location: Location? = null
)
