/*
 * Carries one flag saying whether a user exists, false by default.
 */
package com.lorvolia.corona.domain.responses

data class ResponseData(val userExists: Boolean = false)
