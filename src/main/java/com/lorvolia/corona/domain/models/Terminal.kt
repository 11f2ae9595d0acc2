/*
 * Gson maps the JSON key "value" onto code and "title" onto title.
 */
package com.lorvolia.corona.domain.models

import com.google.gson.annotations.SerializedName

class Terminal(@SerializedName(value = "value") val code: String = "", @SerializedName(value = "title") val title: String = "") {}
