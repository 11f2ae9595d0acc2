package com.lorvolia.corona.domain.models

/**
 * One entry of "emirates_codes" in the travel points; a code with no known emirate keeps an empty
 * name.
 */
class Emirate(val emirateCode: String = "", val emirateName: String = "")
