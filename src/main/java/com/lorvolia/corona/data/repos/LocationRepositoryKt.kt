/*
 * Declares a tag string that is visible only within this file.
 */
package com.lorvolia.corona.data.repos

private val TAG = "LocationRepository"
