/*
 * Holds the list of health cards the API returns, in one mutable wrapper.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.UserHealthCard

class UserHealthCardApiResponse(
    var healthCards: ArrayList<UserHealthCard>
)
