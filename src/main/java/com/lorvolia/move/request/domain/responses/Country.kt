/*
 * Holds one country's id, title, code and phone code as strings.
 */
package com.lorvolia.move.request.domain.responses

class Country (val _id : String , val title : String , val code : String , val phoneCode : String)
