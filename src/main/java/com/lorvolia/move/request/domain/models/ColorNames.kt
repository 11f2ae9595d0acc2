/*
 * Holds eight string names as plain properties; any name the constructor isn't given defaults to
 * empty.
 */
package com.lorvolia.move.request.domain.models

class ColorNames(
    val en: String = "",
    val ar: String = "",
    val bn: String = "",
    val fr: String = "",
    val hi: String = "",
    val ml: String = "",
    val ta: String = "",
    val ur: String = ""
)
