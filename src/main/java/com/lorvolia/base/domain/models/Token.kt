/*
 * Holds an auth token's type, access and refresh strings and expiry. It can be built empty, from
 * explicit values, or parsed from a JSON object.
 */
package com.lorvolia.base.domain.models

import org.json.JSONObject

class Token {

    var tokenType: String = ""
    var accessToken :String = ""
    var refreshToken : String = ""
    var expiresIn : Long = 0

    constructor() {}
    constructor(tokenType: String, accessToken: String, refreshToken: String, expiresIn: Long) {
        this.tokenType = tokenType
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.expiresIn = expiresIn
    }
    // expiresIn arrives in seconds and is kept in milliseconds
    constructor(tokenObj: JSONObject) : this() {
        // getString and getLong throw JSONException when a key is absent, so every field must be
        // present.
        this.tokenType = tokenObj.getString("tokenType")
        this.accessToken = tokenObj.getString("accessToken")
        this.refreshToken = tokenObj.getString("refreshToken")
        // For example, 3600 becomes 3600000.
        this.expiresIn = tokenObj.getLong("expiresIn")*1000
    }
}
