/*
 * Holds one app version record, with every field kept as a plain string.
 */
package com.lorvolia.base.domain.models

data class AppVersion (

	val _id : String,
	val app : String,
	val appPlatform : String,
	val createdAt : String,
	val updatedAt : String,
	val version : String
)
